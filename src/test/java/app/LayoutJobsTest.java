/*
 * Robolectric tests of how the plugin lays out its two video panes on a 360x640 dp screen at
 * density 3. Each test resets the layout state machine, the visibility timer's touch times and the
 * PlayerManager's cached PK layout, since those singletons outlive a test. It then initializes a
 * PluginHost and takes the PlayerVideoView of platform view 0 and its PlayerLayoutContainer. Jobs
 * go in either as method calls through the host or straight on the view, and the panes' sizes and
 * positions are read back in pixels with assertPanes. The asserts tie play mode 1 to SINGLE_RTC
 * and mode 3 to RTC_RTC.
 */
package app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import app.player.FirstFrameManager;
import app.player.LayoutStateMachine;
import app.player.LayoutStateMachine.LayoutState;
import app.player.PlayMode;
import app.player.PlayerManager;
import app.player.VisibilityTimer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import player.LayoutCooldown;

/** Layout jobs and the platform view; a 1080x1920 px screen at density 3, so 1 dp = 3 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LayoutJobsTest {
    private PluginHost host;
    private PlayerVideoView view;
    private PlayerLayoutContainer box;
    /**
     * Shared singleton, so setUp must reset it; an earlier test's PK state would otherwise decide
     * which layouts are accepted.
     */
    private final LayoutStateMachine machine = LayoutStateMachine.getInstance();

    /**
     * Builds a map from alternating keys and values: an odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Before
    public void setUp() {
        // Puts the machine back before the host exists, so the first setPlayMode of a test starts
        // from the reset state.
        machine.dispatchEvent(LayoutStateMachine.LayoutEvent.RESET, -1, "test");
        VisibilityTimer.getInstance().resetTouchTimes("test");
        // Nulls wipe the PK layout that a test caching PK_PARAMS (cacheParams true) leaves behind,
        // which a later switch to PK_DUAL reads back.
        PlayerManager.getInstance().cachePkLayout(null, null, null);
        host = new PluginHost();
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        view = (PlayerVideoView) host.createView(0, null);
        box = view.getLayoutContainer();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Mode, left pane (w, h, y) and right pane (x, or -1 when it must be hidden). */
    private void assertPanes(LayoutMode mode, int w, int h, int y, int rightX) {
        // The right pane must match the left in size and y, and sit at rightX; with rightX below
        // zero only its GONE visibility is checked, not its size.
        FrameLayout left = box.getLeftVideoContainer();
        FrameLayout right = box.getRightVideoContainer();
        // The whole layout goes into every failure message, so one wrong number shows the rest of
        // the state too.
        String seen = box.getCurrentMode() + " L " + left.getWidth() + "x" + left.getHeight() + "@" + left.getY()
                + " R " + right.getWidth() + "x" + right.getHeight() + "@" + right.getX() + "," + right.getY()
                + " vis " + right.getVisibility();
        assertEquals(seen, mode, box.getCurrentMode());
        assertEquals(seen, w, left.getWidth());
        assertEquals(seen, h, left.getHeight());
        assertEquals(seen, y, (int) left.getY());
        if (rightX < 0) {
            assertEquals(seen, View.GONE, right.getVisibility());
        } else {
            assertEquals(seen, View.VISIBLE, right.getVisibility());
            assertEquals(seen, w, right.getWidth());
            assertEquals(seen, h, right.getHeight());
            assertEquals(seen, rightX, (int) right.getX());
            assertEquals(seen, y, (int) right.getY());
        }
    }

    /**
     * Fails the test on any error code, printing the answer, and hands back the value.
     */
    private Object call(String method, Object... kv) {
        PluginHost.Answer answer = host.call(method, args(kv));
        assertNull(answer.toString(), answer.errorCode);
        return answer.value;
    }

    /**
     * In dp at density 3, pkTop 100 puts the panes at y 300 px and pkHeight 250 makes them 750 px
     * tall; each is 540 px wide, which is both pkWidth 180 times 3 and half of 1080.
     */
    private static final Object[] PK_PARAMS = {"usePKLayout", true, "pkTop", 100.0, "pkHeight", 250.0,
            "pkWidth", 180.0, "cacheParams", true};

    @Test
    public void updateVideoLayoutSetsPkPanesFromDartParams() {
        // Mode 3 comes first: with the state machine in SINGLE a PK layout is skipped, as the
        // guard test below shows.
        assertEquals(0, call("setPlayMode", "playMode", 3));
        assertEquals(0, call("updateVideoLayout", PK_PARAMS));
        assertPanes(LayoutMode.PK_DUAL, 540, 750, 300, 540);

        // A map with pkTop alone is refused with INVALID_ARGUMENT rather than answered 0.
        assertEquals("INVALID_ARGUMENT", host.call("updateVideoLayout", args("pkTop", 1.0)).errorCode);
    }

    @Test
    public void switchLayoutModeGoesFullScreenAndBackToTheCachedPkLayout() {
        assertEquals(0, call("updateVideoLayout", PK_PARAMS));

        // With animate false the panes are checked at once, with no idle round in between.
        assertEquals(0, call("switchLayoutMode", "targetMode", "SINGLE", "animate", false));
        assertPanes(LayoutMode.SINGLE, 1080, 1920, 0, -1);

        // Going back to PK_DUAL passes no PK params, so the 750 px height and 300 px top can only
        // come from the layout cached by cacheParams.
        assertEquals(0, call("switchLayoutMode", "targetMode", "PK_DUAL", "animate", false));
        assertPanes(LayoutMode.PK_DUAL, 540, 750, 300, 540);
    }

    @Test
    public void forceLayoutRefreshRestoresFullScreenOnlyOutsidePk() {
        assertEquals(0, call("updateVideoLayout", PK_PARAMS));

        // No setPlayMode was made, so the plugin reports mode 0 and the refresh drops the PK panes
        // for full screen.
        Map<?, ?> answer = (Map<?, ?>) call("forceLayoutRefresh");
        assertEquals(true, answer.get("success"));
        assertEquals(0, answer.get("currentPlayMode"));
        assertPanes(LayoutMode.SINGLE, 1080, 1920, 0, -1);

        call("setPlayMode", "playMode", 3);
        call("updateVideoLayout", PK_PARAMS);
        // In mode 3 the same refresh keeps the PK panes as they are.
        assertEquals(3, ((Map<?, ?>) call("forceLayoutRefresh")).get("currentPlayMode"));
        assertPanes(LayoutMode.PK_DUAL, 540, 750, 300, 540);
    }

    @Test
    public void setAnimatingStateHoldsFirstFramesUntilTheAnimationEnds() {
        assertEquals(0, call("setAnimatingState", "isAnimating", true));
        // A first frame from uid 7 arriving while animating is held back, even after an idle
        // round.
        FirstFrameManager.getInstance().onFirstFrame("rtc", 7, "main");
        host.idle();
        assertTrue(host.eventsNamed("firstFrame").isEmpty());

        // Ending the animation releases the held frame straight away: the event is there without
        // another idle round.
        assertEquals(0, call("setAnimatingState", "isAnimating", false));
        assertEquals(7, ((Map<?, ?>) host.eventsNamed("firstFrame").get(0).arguments).get("uid"));
        assertEquals("INVALID_ARGUMENT", host.call("setAnimatingState", args()).errorCode);
    }

    @Test
    public void platformViewBindsAndLaysOutSingleAndPkPanesByPlayMode() {
        // createView already reported view 0 as bound, and the main slot's container hangs in the
        // left pane, which fills the screen.
        Map<?, ?> bound = (Map<?, ?>) host.eventsNamed("onViewBindingStateChanged").get(0).arguments;
        assertEquals(0, bound.get("viewId"));
        assertEquals("bound", bound.get("state"));
        VideoViewManager slots = VideoViewManager.getInstance();
        assertSame(box, slots.layoutContainer);
        assertSame(box.getLeftVideoContainer(), slots.getMainSlot().getContainer().getParent());
        assertPanes(LayoutMode.SINGLE, 1080, 1920, 0, -1);

        // Asked on the view, not on the channel: mode 3 splits the width into two 540 px panes of
        // full height, since no PK params were given, and moves the sub slot into the right pane.
        view.setPlayMode(3);
        host.idle();
        assertEquals(PlayMode.RTC_RTC, slots.playMode);
        assertPanes(LayoutMode.PK_DUAL, 540, 1920, 0, 540);
        assertSame(box.getRightVideoContainer(), slots.normalizeSubSlot().getContainer().getParent());
        assertTrue(slots.normalizeSubSlot().isVisible());
        // last reads the newest event, so these check this switch and not the one at bind time.
        assertEquals("PK_DUAL", ((Map<?, ?>) last("onLayoutModeChanged")).get("mode"));
        assertEquals(true, ((Map<?, ?>) last("onCoverAnimation")).get("enterPK"));

        // Back in mode 1 there is one full-screen pane and the right one is hidden.
        view.setPlayMode(1);
        host.idle();
        assertEquals(PlayMode.SINGLE_RTC, slots.playMode);
        assertPanes(LayoutMode.SINGLE, 1080, 1920, 0, -1);
        assertEquals(false, ((Map<?, ?>) last("onCoverAnimation")).get("enterPK"));

        // Disposing the view reports it unbound after an idle round.
        view.dispose();
        host.idle();
        assertEquals("unbound", ((Map<?, ?>) last("onViewBindingStateChanged")).get("state"));
    }

    @Test
    public void aSingleLayoutAskedWhileThePlayerPlaysPkKeepsTheViewAndSlotsInPk() {
        // The plugin is put in mode 3 through the channel first, so the view's own request for
        // mode 1 is outranked by the player's mode.
        call("setPlayMode", "playMode", 3);
        view.setPlayMode(1); // a late request from a room refresh: the player still plays PK
        host.idle();
        assertEquals(LayoutMode.PK_DUAL, box.getCurrentMode());
        assertEquals(PlayMode.RTC_RTC, VideoViewManager.getInstance().playMode);
    }

    @Test
    public void pkPanesSplitTheContainerWidthWhereItIsNarrowerThanTheScreen() {
        // A 900 px wide container: each PK pane takes half of it, 450 px, and the right pane
        // starts at x 450, not at half the screen.
        view.getView().setLayoutParams(new FrameLayout.LayoutParams(900, 1920));
        host.idle();
        view.setPlayMode(3);
        host.idle();
        assertPanes(LayoutMode.PK_DUAL, 450, 1920, 0, 450);
    }

    /**
     * The newest payload of that event; fails with the event's name when none reached Dart.
     */
    private Object last(String event) {
        java.util.List<io.flutter.plugin.common.MethodCall> named = host.eventsNamed(event);
        assertFalse(event, named.isEmpty());
        return named.get(named.size() - 1).arguments;
    }

    @Test
    public void guardRefusesLayoutsAgainstTheStateMachineAndThePluginSkipsThem() {
        // Both refused layouts still answer 0: the plugin skips them quietly, so only the panes
        // show that nothing changed.
        call("setPlayMode", "playMode", 1);
        assertEquals(LayoutState.SINGLE, machine.getState());
        assertEquals(0, call("switchLayoutMode", "targetMode", "PK_DUAL"));
        assertEquals(0, call("updateVideoLayout", PK_PARAMS));
        assertPanes(LayoutMode.SINGLE, 1080, 1920, 0, -1);

        // In PK the reverse holds: neither switching to SINGLE nor a forced non-PK update moves
        // the panes out of PK.
        call("setPlayMode", "playMode", 3);
        call("updateVideoLayout", PK_PARAMS);
        assertEquals(LayoutState.PK, machine.getState());
        assertEquals(0, call("switchLayoutMode", "targetMode", "SINGLE"));
        assertEquals(0, call("updateVideoLayout", "usePKLayout", false, "forceUpdate", true));
        assertPanes(LayoutMode.PK_DUAL, 540, 750, 300, 540);
    }

    @Test
    public void stateMachineHoldsLeavingPkUntilTheDelayedCheckAndCooldownCancels() {
        // The timer is reset in setUp; its tap time is cleared before each later request, so the
        // recent-tap rule seen first does not swallow that request.
        VisibilityTimer timer = VisibilityTimer.getInstance();
        call("setPlayMode", "playMode", 1);
        // From SINGLE, PK is entered at once; leaving PK is what gets held.
        machine.requestMode(3, "test");
        assertEquals(LayoutState.PK, machine.getState());
        machine.requestMode(1, "test");
        assertEquals("a tap just entered PK: single is ignored", LayoutState.PK, machine.getState());

        timer.clearTapTime();
        // With the tap forgotten, a request for single starts the single cooldown instead of
        // switching; clearing the cooldown before the delayed check runs makes that check keep PK.
        machine.requestMode(1, "test");
        assertTrue(LayoutCooldown.getInstance().isSingleCooldownActive());
        LayoutCooldown.getInstance().clearSingleCooldown();
        host.idle();
        assertEquals("cooldown cleared: back in PK for good", LayoutState.PK, machine.getState());

        timer.clearTapTime();
        // Now the request parks the machine in PENDING_SINGLE_FROM_PK; the idle round runs the
        // delayed check, which confirms single because the player plays mode 1.
        machine.requestMode(1, "test");
        assertEquals(LayoutState.PENDING_SINGLE_FROM_PK, machine.getState());
        host.idle();
        assertEquals("the player plays single: confirmed", LayoutState.SINGLE, machine.getState());

        // The swipe time is cleared as well before the player goes to mode 3; the same request
        // then ends in PK, because the delayed check finds the player playing PK.
        timer.clearSwipeTime();
        call("setPlayMode", "playMode", 3);
        timer.clearTapTime();
        machine.requestMode(1, "test");
        host.idle();
        assertEquals("the player plays PK: cancelled", LayoutState.PK, machine.getState());
    }
}
