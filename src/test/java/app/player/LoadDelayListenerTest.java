/*
 * Checks that LoadDelayListener.onSuccess passes its EffectTask to the EffectManager after exactly
 * 100 ms on the main looper. The manager's result is observed as an onEffectFailed event from
 * EventCenter carrying the task id.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.EffectTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import player.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class LoadDelayListenerTest {
    @Test
    public void onSuccessHandsTheTaskToItsManagerAfter100ms() {
        List<Object> outcomes = new ArrayList<>();
        EventCenter.getInstance().on("onEffectFailed", (name, args) -> outcomes.add(((Map<?, ?>) args).get("taskId")));
        EffectTask task = new EffectTask("a.vap", "vap", 1, 1, false, null, null);
        new LoadDelayListener(new EffectManager(), task).onSuccess(null);

        // idleFor advances the looper's clock; 99 ms then 1 ms brackets the delay, so a post
        // sooner or later than 100 ms fails one of the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue("nothing is processed before the delay", outcomes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("the manager processed the task and reported its outcome", List.of(task.getTaskId()), outcomes);
    }
}
