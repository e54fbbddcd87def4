/*
 * Robolectric tests of the plugin's effect jobs, each driven through a PluginHost that is
 * initialized with an app id and given platform view 0 before every test, and closed after it.
 * Method calls go in through host.call, whose answer carries either a value or an error code, and
 * what reached Dart is read back with eventsNamed. Effect failures arrive later than the call's
 * answer, so the tests let the host idle until the failure event shows up. Several checks reach
 * into the EffectManager singleton directly: its executor, its task queue and its VAP view.
 */
package app;

import static app.LayoutJobsTest.args;
import static org.junit.Assert.*;

import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import model.EffectTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import player.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {
    private PluginHost host;

    @Before
    public void setUp() {
        host = new PluginHost();
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        host.createView(0, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playEffectAnswersTheTaskIdAndItsFailureReachesDart() {
        // The URL names no file, so the task is accepted at once and fails later; the answer's
        // taskId is what links the two.
        Map<?, ?> answer = (Map<?, ?>) host.call("playEffect",
                args("url", "/no/such/gift.mp4", "effectType", "vap", "priority", 2)).value;
        assertEquals(true, answer.get("success"));
        // Up to 20 idle rounds, stopping as soon as the failure event is there; if it never comes,
        // get(0) below fails the test with an index error.
        for (int i = 0; i < 20 && host.eventsNamed("onEffectFailed").isEmpty(); i++) {
            host.idle();
        }
        Map<?, ?> failed = (Map<?, ?>) host.eventsNamed("onEffectFailed").get(0).arguments;
        assertEquals(answer.get("taskId"), failed.get("taskId"));
        assertEquals("vap", failed.get("effectType"));

        // Without effectType the call is refused with INVALID_PARAMS instead of being queued.
        assertEquals("INVALID_PARAMS", host.call("playEffect", args("url", "/x.svga")).errorCode);
    }

    @Test
    public void initializeAfterDisposeStartsTheEffectWorkerAgain() {
        // The same EffectManager object is checked before dispose and after the second initialize,
        // which has to leave its executor running; otherwise the failure event awaited below would
        // never come.
        EffectManager effects = EffectManager.getInstance();
        assertEquals(0, host.call("dispose", null).value);
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        assertFalse(effects.executor.isShutdown());
        Map<?, ?> answer = (Map<?, ?>) host.call("playEffect",
                args("url", "/no/such/gift.mp4", "effectType", "vap")).value;
        for (int i = 0; i < 20 && host.eventsNamed("onEffectFailed").isEmpty(); i++) {
            host.idle();
        }
        assertEquals(answer.get("taskId"), ((Map<?, ?>) host.eventsNamed("onEffectFailed").get(0).arguments).get("taskId"));
    }

    @Test
    public void aWebPEffectGivenAsAFileUrlIsReadFromThatFile() throws Exception {
        File notWebP = File.createTempFile("gift", ".webp");
        notWebP.deleteOnExit();
        Files.write(notWebP.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a'});
        EffectTask task = new EffectTask("file://" + notWebP.getPath(), "webp", 1, 1, false, null, null);
        // playWebP is called directly with a fresh ImageView, skipping the method channel, and one
        // idle round is enough to deliver the failure.
        EffectManager.getInstance().playWebP(task, new ImageView(RuntimeEnvironment.getApplication()));
        host.idle();
        assertEquals("WebP decode failed", ((Map<?, ?>) host.eventsNamed("onEffectFailed").get(0).arguments).get("error"));
    }

    @Test
    public void stopEffectOfAnUnknownIdAndStopAllEffects() {
        // An unknown task id is not an error: stopEffect answers 0 and sends neither a completion
        // nor a failure event; only a missing taskId is refused.
        assertEquals(0, host.call("stopEffect", args("taskId", "no-such-task")).value);
        assertEquals("INVALID_PARAMS", host.call("stopEffect", args()).errorCode);
        assertTrue(host.eventsNamed("onEffectCompleted").isEmpty());
        assertTrue(host.eventsNamed("onEffectFailed").isEmpty());

        EffectManager effects = EffectManager.getInstance();
        // The VAP view exists once the platform view is created, and stopAllEffects must both
        // empty the queue and drop that view.
        assertNotNull(effects.vapView);
        assertEquals(0, host.call("stopAllEffects", null).value);
        assertTrue(effects.taskQueue.isEmpty());
        assertNull("the VAP player is stopped and released", effects.vapView);
    }
}
