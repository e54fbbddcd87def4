// Stand-in for Glide's com.bumptech.glide.request.target.CustomTarget (Glide is served only as an AAR
// whose androidx dependencies the registry lacks): the callback a load hands its result or failure to.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class CustomTarget<Z> {
    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

    public abstract void onLoadCleared(Drawable placeholder);

    /**
     * Abstract here, so every subclass must override it; in Glide's CustomTarget it is an optional
     * empty method.
     */
    public abstract void onLoadFailed(Drawable errorDrawable);
}
