/*
 * Answers one question, whether the device's SDK level is the Oreo level or newer.
 */
package util;

import android.os.Build;

public final class SdkCheck {
    /** True on Android 8.0 (O, API 26) and later. */
    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
