/*
 * Checks, under Robolectric, the plugin calls used to move between rooms, plus renewToken. Each
 * test gets a new PlaybackJobsTest.Stage, sends calls through its host, and reads the outcome from
 * the ChannelManager and PlayerManager singletons, the VideoViewManager slots, or the events and
 * leave lines the stage records. The stage is closed after each test. Singleton fields that the
 * stage does not reset must be cleared by the test that set them.
 */
package app;

import static app.PlaybackJobsTest.URL1;
import static app.PlaybackJobsTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.player.ChannelManager;
import app.player.PlayerManager;
import app.video.VideoViewManager;
import io.agora.rtc2.Constants;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Room switching: notifyRoomSwitch, updateCurrentRoomId, cleanupForRoomSwitch, clearPKLayoutCache,
 *  forceLeaveAllChannels, preloadRooms; renewToken. */
@RunWith(RobolectricTestRunner.class)
public class RoomSwitchJobsTest {
    private PlaybackJobsTest.Stage stage;
    private final ChannelManager cm = ChannelManager.getInstance();
    private final PlayerManager pm = PlayerManager.getInstance();

    @Before
    public void setUp() {
        stage = new PlaybackJobsTest.Stage();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    /**
     * Sets up a room1 anchor with uid 99, then plays mode 1 as uid 11 targeting 99; the "11 left
     * room1" line that later tests expect comes from this join.
     */
    private void playRtc() throws Exception {
        stage.anchor("room1", 99);
        stage.play(1, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99));
    }

    @Test
    public void notifyRoomSwitchMovesTheRoomToTheNextOrPreviousSlot() {
        VideoViewManager slots = VideoViewManager.getOrCreate(RuntimeEnvironment.getApplication());
        // isNext true moves the main slot to (main + 1) % 3, so slot 2 wraps to 0; isNext false
        // then steps back to the starting slot.
        int main = slots.getMainSlotIndex();
        assertEquals(0, stage.host.call("notifyRoomSwitch", args("roomId", "1002", "isNext", true)).value);
        assertEquals((main + 1) % 3, slots.getMainSlotIndex());
        assertEquals(Integer.valueOf(slots.getMainSlotIndex()), slots.getRoomSlotMap().get("1002"));
        assertEquals(slots.getMainSlotIndex(), stage.event("onSlotChanged", "mainSlotIndex", slots.getMainSlotIndex())
                .get("mainSlotIndex"));
        assertEquals(0, stage.host.call("notifyRoomSwitch", args("roomId", "1001", "isNext", false)).value);
        assertEquals(main, slots.getMainSlotIndex());
        // A missing roomId yields an INVALID_PARAMS error code, not a value.
        assertEquals("INVALID_PARAMS", stage.host.call("notifyRoomSwitch", args("isNext", true)).errorCode);
    }

    @Test
    public void updateCurrentRoomIdKeepsThePreviousRoomAndTellsTheChannelManager() {
        // Each update shifts the former current id into previousRoomId: after 1001 then 1002 the
        // pair is 1002 and 1001, and the ChannelManager's int channel id is 1002.
        assertEquals(0, stage.host.call("updateCurrentRoomId", args("roomId", 1001)).value);
        assertEquals(0, stage.host.call("updateCurrentRoomId", args("roomId", 1002)).value);
        assertEquals(1002, pm.currentRoomId);
        assertEquals(1001, pm.previousRoomId);
        assertEquals(1002, cm.getChannelIdInt());
        assertEquals("INVALID_PARAMS", stage.host.call("updateCurrentRoomId", args()).errorCode);
        pm.currentRoomId = 0; // the singleton keeps the room ids past dispose: leave none to the next tests
        pm.previousRoomId = 0;
    }

    @Test
    public void cleanupForRoomSwitchLeavesTheChannelAndAnswersWhenDone() throws Exception {
        playRtc();
        // By the time the answer 0 arrives, the main channel is already left, its leave line is
        // recorded and the switching flag is cleared.
        assertEquals(0, stage.host.call("cleanupForRoomSwitch", null).value);
        assertFalse(cm.hasMainChannel());
        assertTrue(stage.seen.contains("11 left room1"));
        assertFalse(pm.isRoomSwitching());
    }

    @Test
    public void aSecondCleanupWhileTheFirstWaitsForTheLeavesAnswersBothAndEndsTheSwitch() throws Exception {
        stage.anchor("room1", 99);
        stage.anchor("room2", 98);
        stage.play(3, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99,
                "dstChannelId", "room2", "dstToken", "t2", "dstTargetUid", 98));
        // send does not wait, so the switch is still in progress when the second cleanup arrives;
        // idle() lets both leaves finish and both pending answers complete with 0.
        PluginHost.Answer first = stage.host.send("cleanupForRoomSwitch", null);
        assertTrue(pm.isRoomSwitching());
        PluginHost.Answer second = stage.host.send("cleanupForRoomSwitch", null);
        stage.host.idle();
        assertEquals(first.toString(), 0, first.value);
        assertEquals(second.toString(), 0, second.value);
        assertFalse(pm.isRoomSwitching());
        assertTrue(stage.seen.containsAll(List.of("11 left room1", "11 left room2")));
    }

    @Test
    public void cleanupForRoomSwitchInAnRtmpPkAnswers() {
        stage.play(5, args("", URL1)); // the URL keys of this mode are hidden by the obfuscator ("")
        // No RTC channel was joined in this mode, yet cleanup still answers 0 and ends the switch.
        assertEquals(0, stage.host.call("cleanupForRoomSwitch", null).value);
        assertFalse(pm.isRoomSwitching());
    }

    @Test
    public void clearPKLayoutCacheDropsTheCachedPkLayout() {
        // cacheParams true keeps the PK top, height and width in PlayerManager until
        // clearPKLayoutCache sets them to null.
        stage.host.call("updateVideoLayout", args("usePKLayout", true, "cacheParams", true,
                "pkTop", 120.0, "pkHeight", 300.0, "pkWidth", 207.0));
        assertEquals(Double.valueOf(120.0), pm.getCachedPkTop());
        assertEquals(Double.valueOf(300.0), pm.getCachedPkHeight());
        assertEquals(Double.valueOf(207.0), pm.getCachedPkWidth());
        assertEquals(0, stage.host.call("clearPKLayoutCache", null).value);
        assertNull(pm.getCachedPkTop());
        assertNull(pm.getCachedPkHeight());
        assertNull(pm.getCachedPkWidth());
    }

    @Test
    public void forceLeaveAllChannelsStopsRtmpLeavesRtcAndResetsPlayback() throws Exception {
        stage.anchor("room2", 98);
        // Mode 6 plays an RTMP URL and joins room2 as the secondary channel, so force-leave has
        // both kinds of playback to undo.
        stage.play(6, args("url", URL1, "dstChannelId", "room2", "dstToken", "t2", "uid", 11, "dstTargetUid", 98));
        assertEquals(0, stage.host.call("forceLeaveAllChannels", null).value);
        assertFalse(PlaybackJobsTest.rtmp(true).isPlaying());
        assertNull(cm.getSecondaryChannelId());
        assertTrue(stage.seen.contains("11 left room2"));
        assertEquals(0, stage.mode());
        stage.event("player_event", "type", "playback_reset");
    }

    @Test
    public void preloadRoomsTakesTheRoomIds() {
        assertEquals(0, stage.host.call("preloadRooms", args("roomIds", List.of("1003", "1004"))).value);
        // An empty id list answers 2 rather than an error code.
        assertEquals(2, stage.host.call("preloadRooms", args("roomIds", List.of())).value);
    }

    @Test
    public void renewTokenRenewsTheJoinedChannelOnly() throws Exception {
        playRtc();
        // Only main was joined: renewing it answers 0, the unjoined secondary answers the negated
        // ERR_REFUSED, an unknown channelType answers 2, and a missing token gives an
        // INVALID_PARAMS error; main stays ready throughout.
        assertEquals(0, stage.host.call("renewToken", args("channelType", "main", "token", "t9")).value);
        assertEquals(-Constants.ERR_REFUSED, stage.host.call("renewToken", args("channelType", "secondary", "token", "t9")).value);
        assertEquals(2, stage.host.call("renewToken", args("channelType", "other", "token", "t9")).value);
        assertEquals("INVALID_PARAMS", stage.host.call("renewToken", args("channelType", "main")).errorCode);
        assertTrue(cm.isMainChannelReady());
    }
}
