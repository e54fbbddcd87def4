// Stand-in for Play services' com.google.android.gms.common.api.internal.OnConnectionFailedListener;
// only passed through, no members are called.
package com.google.android.gms.common.api.internal;

public interface OnConnectionFailedListener {
}
