// Stand-in for Glide's com.bumptech.glide.request.transition.Transition (Glide is served only as an AAR
// whose androidx dependencies the registry lacks). Only used as a parameter type; the stand-in passes null.
package com.bumptech.glide.request.transition;

/**
 * Empty here; Glide's Transition declares transition(current, adapter).
 */
public interface Transition<R> {
}
