/*
 * Reports whether the app runs as an instant app, caching the answer for the application context
 * it was computed with.
 */
package app.instant;

import android.content.Context;

import obfuse.NPStringFog;

import util.SdkCheck;

public abstract class InstantAppDetector {
    public static Context appContext = null;
    public static Boolean isInstant = null;

    public static synchronized boolean isInstantApp(final Context context) {
        Context ctx = context.getApplicationContext();
        // Reuse the cached result while the application context is unchanged
        if (appContext != null && isInstant != null && appContext == ctx) {
            return isInstant;
        } else {
            // Cleared first, so if a check below throws, the null keeps later calls from using the
            // cache.
            isInstant = null;
            if (SdkCheck.isAtLeastO()) {
                isInstant = ctx.getPackageManager().isInstantApp();
            } else {
                try {
                    // Before Android O, loading this class counts as instant;
                    // ClassNotFoundException means not instant.
                    context.getClassLoader().loadClass(NPStringFog.decode(""));
                    isInstant = true;
                } catch (ClassNotFoundException e) {
                    isInstant = false;
                }
            }
            appContext = ctx;
            return isInstant;
        }
    }
}
