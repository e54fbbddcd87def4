/*
 * Shows that InstantAppDetector caches its answer per application context. Once the package is
 * flagged instant, a context that was asked before keeps its false answer, while a new application
 * context reads the flag and gets true.
 */
package app.instant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstantAppDetectorTest {
    /** A context that is its own application context, so each instance is a different one. */
    static class AppContext extends ContextWrapper {
        AppContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    @Test
    public void answerIsCachedPerApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        Context first = new AppContext(app);
        assertFalse(InstantAppDetector.isInstantApp(first));

        // Sets the instant private flag on Robolectric's stored package info only after the first
        // answer, so a changed result can come only from a fresh lookup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;

        assertFalse(InstantAppDetector.isInstantApp(first));
        assertTrue(InstantAppDetector.isInstantApp(new AppContext(app)));
    }
}
