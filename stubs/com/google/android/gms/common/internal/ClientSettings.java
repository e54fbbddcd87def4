// Stand-in for Play services' com.google.android.gms.common.internal.ClientSettings, the settings a GmsClient
// is built with; it is only passed through, no members are called.
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
