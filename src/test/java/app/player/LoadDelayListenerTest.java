package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import model.EffectTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadDelayListenerTest {
    private static boolean delayLogged() {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Load delay elapsed"));
    }

    @Test
    public void onSuccessPostsLoadDelayRunnableOnMainLooperAfter100ms() {
        EffectTask task = new EffectTask("a.vap", "vap", 1, 1, false, null, null);
        new LoadDelayListener(null, task).onSuccess(null);

        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 100),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertFalse(delayLogged());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(delayLogged());
    }
}
