/*
 * Tests the plugin's lifecycle-facing method calls through PluginHost. They cover initialization
 * and its refusals, the logging switch, dispose and re-initialization, background state from calls
 * and from activity lifecycle, network loss and restore, the background-playback service, copying
 * a licence asset out of the Flutter assets, and delivery of events to Dart. Each test gets a new
 * host. tearDown closes it and resets the static background flag and logging switch, which would
 * otherwise carry into the next test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import app.player.ChannelManager;
import app.player.EventCenter;
import app.player.PlayerManager;
import app.video.PlayerVideoView;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;
import io.flutter.plugin.common.MethodCall;
import logging.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** initialize/setLoggingEnabled/dispose, app state and lifecycle, the licence asset, events to Dart. */
@RunWith(RobolectricTestRunner.class)
public class PluginLifecycleTest {
    /**
     * JUnit makes a new instance for each test method, so each test attaches a new plugin and
     * activity.
     */
    private final PluginHost host = new PluginHost();

    @After
    public void tearDown() {
        host.close();
        FlutterPlayerKitV2Plugin.applyBackgroundState(false);
        Logger.setLoggingEnabled(true);
    }

    /**
     * Reads keys at even and values at odd positions; args("appId", "app-1") gives {appId=app-1},
     * a repeated key keeps its last value and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private void initialize() {
        assertEquals(0, host.call("initialize", args("appId", "app-1")).value);
    }

    /** Initialized, on screen, and playing one RTMP stream in the main view. */
    private PlayerVideoView playing() {
        initialize();
        host.createView(0, args());
        // startPlay takes its settings in a nested "params" map, unlike initialize, which takes
        // appId at the top level.
        assertEquals(0, host.call("startPlay",
                args("params", args("playMode", 2, "url", "rtmp://live.example.com/app/room1"))).value);
        // Taken after the call has idled, so it is the player that startPlay set up.
        return PlayerManager.getInstance().getPlayer();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void callBeforeInitializeAndInitializeWithoutAppIdAreRefused() {
        // Refused before any setup is done, even for a stop.
        assertEquals("NOT_INITIALIZED", host.call("stopPlay", null).errorCode);
        // The appId is nested inside "params" here, where initialize does not look for it, so the
        // call counts as having no appId.
        assertEquals("INVALID_PARAMS", host.call("initialize", args("params", args())).errorCode);
        assertFalse(host.plugin.initialized);
        assertFalse(PlayerManager.getInstance().isInitialized());
    }

    @Test
    public void initializeStartsPlayerManagerAndRtcEngineOnce() {
        initialize();
        assertTrue(host.plugin.initialized);
        assertTrue(PlayerManager.getInstance().isInitialized());
        assertNotNull(ChannelManager.getInstance().getEngine());
        // A repeated initialize answers 4, not 0.
        assertEquals(4, host.call("initialize", args("appId", "app-1")).value);
    }

    @Test
    public void setLoggingEnabledSwitchesInfoLogging() {
        // Only an answer without an error is checked; the success value is not.
        PluginHost.Answer answer = host.call("setLoggingEnabled", args("enabled", false));
        assertTrue(answer.answered);
        assertNull(answer.errorCode);
        assertFalse(Logger.isLoggingEnabled());
        host.call("setLoggingEnabled", args("enabled", true));
        assertTrue(Logger.isLoggingEnabled());
    }

    @Test
    public void disposeReleasesEverythingAndInitializeStartsAgain() {
        playing();
        assertEquals(0, host.call("dispose", null).value);
        assertFalse(host.plugin.initialized);
        assertFalse(PlayerManager.getInstance().isInitialized());
        assertNull(PlayerManager.getInstance().mainPlayer);
        // getNextStoppedService takes the intent off the queue, so close's runServices will not
        // see this stop again.
        assertEquals(RtmpPlaybackService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Flutter may open the player page again on the same engine: events must reach Dart again.
        initialize();
        // Cleared after the second initialize, so only the test event below is counted.
        host.events.clear();
        EventCenter.getInstance().sendEvent("onTestEvent", args("k", 1));
        assertEquals(1, host.eventsNamed("onTestEvent").size());
    }

    @Test
    public void setBackgroundStateSetsTheFlagAndWantsIsBackground() {
        assertEquals(0, host.call("setBackgroundState", args("isBackground", true)).value);
        assertTrue(FlutterPlayerKitV2Plugin.isInBackground());
        // Without isBackground the answer is 2, and the flag keeps its earlier value.
        assertEquals(2, host.call("setBackgroundState", args()).value);
        assertTrue(FlutterPlayerKitV2Plugin.isInBackground());
        assertEquals(0, host.call("setBackgroundState", args("isBackground", false)).value);
        assertFalse(FlutterPlayerKitV2Plugin.isInBackground());
    }

    @Test
    public void onStopHidesThePlayerViewsAndOnResumeShowsThemAgain() {
        PlayerVideoView player = playing();
        // The background flag is set first; onResume then clears it, as the later assertion
        // checks.
        FlutterPlayerKitV2Plugin.applyBackgroundState(true);
        assertEquals(0, host.call("onStop", null).value);
        assertEquals(View.GONE, player.getMainView().getVisibility());
        assertEquals(View.GONE, player.getMainSideView().getVisibility());

        assertEquals(0, host.call("onResume", null).value);
        assertFalse(FlutterPlayerKitV2Plugin.isInBackground());
        assertEquals(View.VISIBLE, player.getMainView().getVisibility());
        assertEquals(View.VISIBLE, player.getMainSideView().getVisibility());
    }

    @Test
    public void onResumeInRtmpPkModeReportsTheLostSecondaryPlayerToDart() {
        initialize();
        host.createView(0, args());
        // No startPlay is made in this mode, yet onResume still sends exactly one state event.
        assertEquals(0, host.call("setPlayMode", args("playMode", 5)).value);
        assertEquals(0, host.call("onResume", null).value);
        List<MethodCall> lost = host.eventsNamed("onPlayerStateEvent");
        assertEquals(1, lost.size());
        Map<?, ?> data = (Map<?, ?>) lost.get(0).arguments;
        assertEquals("player_state_lost", data.get("eventType"));
        assertEquals(5, data.get("playMode"));
        assertEquals(true, data.get("secondaryPlayerLost"));
    }

    @Test
    public void networkDisconnectPausesTheRtmpStreamAndRestoreResumesIt() {
        playing();
        // Both network calls answer with a map of counts, not a plain code.
        Map<?, ?> down = (Map<?, ?>) host.call("onNetworkDisconnected", null).value;
        assertEquals(1, down.get("pauseCount"));

        Map<?, ?> up = (Map<?, ?>) host.call("onNetworkRestored", null).value;
        assertEquals(1, up.get("rtmpResumeCount"));
        // Only the RTMP stream is resumed; nothing is counted on the RTC side.
        assertEquals(0, up.get("rtcRefreshCount"));
        assertTrue(((rtmp.RtmpPlayer) PlayerManager.getInstance().mainPlayer).isPlaying());
    }

    @Test
    public void backgroundPlaybackRunsTheForegroundServiceWhichKeepsViewsShownOnStop() {
        PlayerVideoView player = playing();
        assertEquals(0, host.call("enableBackgroundPlayback", null).value);
        // The plugin only asked for the service; this creates and starts it, so isRunning holds
        // just after.
        List<String> started = host.runServices();
        assertEquals(1, started.size());
        assertTrue(started.get(0), started.get(0).startsWith(RtmpPlaybackService.class.getName() + " started in the foreground"));
        assertTrue(RtmpPlaybackService.isRunning());
        assertEquals(0, host.call("onStop", null).value);
        // Unlike the test without the service, onStop leaves the main view visible while the
        // service runs.
        assertEquals(View.VISIBLE, player.getMainView().getVisibility());

        assertEquals(0, host.call("disableBackgroundPlayback", null).value);
        // Only the destruction is listed, because the start was already consumed by the first
        // runServices.
        assertEquals(List.of(RtmpPlaybackService.class.getName() + " destroyed"), host.runServices());
        assertFalse(RtmpPlaybackService.isRunning());
    }

    @Test
    public void activityGoingToBackgroundHidesViewsAndComingBackShowsThem() {
        PlayerVideoView player = playing();
        // the observer is registered on the application, so it follows whichever activity of the app is shown
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        activity.pause().stop();
        // The lifecycle changes are seen by the plugin through posted work, so the flag is checked
        // only after idle.
        host.idle();
        assertTrue(FlutterPlayerKitV2Plugin.isInBackground());
        assertEquals(View.GONE, player.getMainView().getVisibility());

        activity.start().resume();
        host.idle();
        assertFalse(FlutterPlayerKitV2Plugin.isInBackground());
        assertEquals(View.VISIBLE, player.getMainView().getVisibility());
    }

    @Test
    public void resolveLicenceAssetPathCopiesTheFlutterAssetToFiles() throws Exception {
        Path assets = Files.createTempDirectory("flutter_assets");
        Files.createDirectories(assets.resolve("assets/licence"));
        Files.write(assets.resolve("assets/licence/live.key"), "licence-body".getBytes(StandardCharsets.UTF_8));
        // The file is served under the Flutter asset key assets/licence/live.key.
        PluginHost.serveFlutterAssets(assets);

        String path = (String) host.call("resolveLicenceAssetPath", args("assetName", "assets/licence/live.key")).value;
        // Only the file name is kept under filesDir/flutter_licence.
        assertEquals(new File(app().getFilesDir(), "flutter_licence/live.key").getAbsolutePath(), path);
        assertEquals("licence-body", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // An asset that is not there is answered with success and a null value, not with an error.
        PluginHost.Answer missing = host.call("resolveLicenceAssetPath", args("assetName", "assets/licence/none.key"));
        assertTrue(missing.answered);
        assertNull(missing.value);
    }

    @Test
    public void eventsReachDartOnTheMainThreadAndLocalListenersUntilDispose() throws Exception {
        List<String> seen = new ArrayList<>();
        // Replaces the host's recording handler, so host.events stays empty in this test and seen
        // records the thread each delivery ran on.
        host.dart.setMethodCallHandler((call, result) -> {
            seen.add("dart:" + call.method + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@bg"));
            result.success(null);
        });
        EventCenter.getInstance().subscribe("onTestEvent", (name, payload) ->
                seen.add("local:" + ((Map<?, ?>) payload).get("k")
                        + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@bg")));

        // Sent from another thread; after idle both deliveries ran on the main thread, the local
        // listener before Dart.
        Thread callback = new Thread(() -> EventCenter.getInstance().sendEvent("onTestEvent", args("k", 7)));
        callback.start();
        callback.join();
        host.idle();
        assertEquals(List.of("local:7@main", "dart:onTestEvent@main"), seen);

        seen.clear();
        Thread late = new Thread(() -> EventCenter.getInstance().sendEvent("onTestEvent", args("k", 8)));
        late.start();
        late.join();
        // The event from late is still queued on the main looper when dispose runs, because call
        // idles only after the reply, so its later delivery is dropped.
        host.call("dispose", null); // released: neither the queued event nor a later one is delivered
        EventCenter.getInstance().sendEvent("onTestEvent", args("k", 9));
        host.idle();
        assertEquals(List.of(), seen);
    }
}
