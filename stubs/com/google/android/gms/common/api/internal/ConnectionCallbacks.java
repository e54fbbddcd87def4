// Stand-in for Play services' com.google.android.gms.common.api.internal.ConnectionCallbacks;
// only passed through, no members are called.
package com.google.android.gms.common.api.internal;

public interface ConnectionCallbacks {
}
