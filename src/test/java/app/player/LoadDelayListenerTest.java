package app.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import model.EffectTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadDelayListenerTest {
    @Test
    public void onSuccessPostsLoadDelayRunnableOnMainLooperAfter100ms() {
        EffectTask task = new EffectTask("a.vap", "vap", 1, 1, false, null, null);
        new LoadDelayListener(null, task).onSuccess(null);

        Duration due = Duration.ofMillis(SystemClock.uptimeMillis() + 100);
        assertEquals(due, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(due, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
