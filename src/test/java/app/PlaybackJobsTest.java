/*
 * Robolectric tests that drive playback through the plugin the way Dart does and watch the result
 * from both sides. A Stage owns a PluginHost with view 0, plus anchor engines joined to channels
 * whose handlers record when the plugin's user joins or leaves. Each mode is entered with
 * setPlayMode and then startPlay. The tests then read getPlayerState, fields of the PlayerManager,
 * ChannelManager and VideoViewManager singletons, and the events that reached Dart. In the
 * asserts, mode 1 joins a main RTC channel, 2 plays one RTMP URL, 3 adds a secondary RTC channel,
 * 4 mixes RTC with RTMP, 5 runs two RTMP players and 6 mixes RTMP with a secondary RTC channel.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import app.player.ChannelManager;
import app.player.PlayMode;
import app.player.PlayerManager;
import app.video.VideoViewManager;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.flutter.plugin.common.MethodCall;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rtc.ChannelSession;
import rtmp.RtmpPlayer;

/** setPlayMode, startPlay in every mode, stopPlay, pause/resume, the PK secondary channel, state and audio jobs. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    static final String URL1 = "rtmp://localhost/live/1001";
    static final String URL2 = "rtmp://localhost/live/1002";

    /** The plugin on its page, and the other users' engines (anchors) broadcasting in the channels. */
    static final class Stage {
        /**
         * Created per test and closed in tearDown; the constructor already initializes the plugin
         * and creates view 0.
         */
        final PluginHost host = new PluginHost();
        final List<RtcEngine> anchors = new ArrayList<>();
        /** What the anchors' engines saw of the plugin's user: "11 joined room1", "11 left room1". */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        Stage() {
            assertEquals(0, host.call("initialize", args("appId", "app")).value);
            host.createView(0, null);
        }

        /**
         * Joins another user's engine to the channel under uid; its handler writes every join and
         * leave it sees into seen, which is synchronized because the handlers can add to it while
         * the test reads it.
         */
        void anchor(String channel, int uid) throws Exception {
            anchors.add(PluginHost.peer(channel, uid, new IRtcEngineEventHandler() {
                @Override
                public void onUserJoined(int u, int elapsed) {
                    seen.add(u + " joined " + channel);
                }

                @Override
                public void onUserOffline(int u, int reason) {
                    seen.add(u + " left " + channel);
                }
            }));
        }

        /** setPlayMode then startPlay, as Dart does; the views get their surfaces once on screen. */
        Object play(int mode, Map<String, Object> params) {
            // playMode is also written into the caller's params map, and one idle round at the end
            // lets callbacks land; the answer is returned unchecked, so a test can see a refusal
            // code such as 2.
            assertEquals(0, host.call("setPlayMode", args("playMode", mode)).value);
            params.put("playMode", mode);
            PluginHost.surfacesReady(host.view.getView());
            Object answer = host.call("startPlay", args("params", params)).value;
            PluginHost.surfacesReady(host.view.getView());
            host.idle();
            return answer;
        }

        Map<?, ?> state(String playerId) {
            return (Map<?, ?>) host.call("getPlayerState", args("playerId", playerId)).value;
        }

        int mode() {
            return (Integer) ((Map<?, ?>) host.call("getCurrentPlayMode", null).value).get("playMode");
        }

        /** The payload of the last event of that name that reached Dart, with that key and value. */
        Map<?, ?> event(String name, String key, Object value) {
            // Keeps the last matching payload, not the first; a null value would throw from
            // equals, and on failure the message lists every event sent.
            Map<?, ?> found = null;
            for (MethodCall e : host.eventsNamed(name)) {
                if (value.equals(((Map<?, ?>) e.arguments).get(key))) {
                    found = (Map<?, ?>) e.arguments;
                }
            }
            assertTrue(name + " " + key + "=" + value + " in " + host.events, found != null);
            return found;
        }

        void close() {
            host.close();
            for (RtcEngine engine : anchors) {
                engine.destroy();
            }
        }
    }

    /**
     * Alternating keys and values into a HashMap; an odd count throws, and a later duplicate key
     * wins.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Reads a private field by reflection, looking only at the owner's own class, so a field
     * inherited from a superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * mainPlayer or player2 of the PlayerManager, cast to RtmpPlayer; where that slot holds
     * another player type the cast throws.
     */
    static RtmpPlayer rtmp(boolean main) {
        PlayerManager pm = PlayerManager.getInstance();
        return (RtmpPlayer) (main ? pm.mainPlayer : pm.player2);
    }

    private Stage stage;
    /**
     * ChannelManager is a singleton, so the state read here spans the plugin's whole life, not
     * just this test.
     */
    private final ChannelManager cm = ChannelManager.getInstance();

    @Before
    public void setUp() {
        stage = new Stage();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void setPlayModeIsWhatGetCurrentPlayModeAnswers() {
        // setPlayMode answers 0, getCurrentPlayMode then gives the mode with its description, and
        // onPlayModeChanged reports the previous mode, 0 after initialize.
        assertEquals(0, stage.host.call("setPlayMode", args("playMode", 2)).value);
        assertEquals(args("playMode", 2, "description", "Single RTMP"),
                stage.host.call("getCurrentPlayMode", null).value);
        assertEquals(0, stage.event("onPlayModeChanged", "newMode", 2).get("oldMode"));
        assertEquals("INVALID_PARAMS", stage.host.call("setPlayMode", args()).errorCode);
    }

    @Test
    public void startPlayRtcJoinsMainChannelAsAudienceAndShowsTheAnchor() throws Exception {
        stage.anchor("room1", 99);
        // Without token and targetUid startPlay answers 2 instead of 0; the second call, with
        // them, joins.
        assertEquals(2, stage.play(1, args("channelId", "room1", "uid", 11)));
        assertEquals(0, stage.play(1, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99)));
        ChannelSession main = cm.getMainChannel();
        assertEquals("room1", main.config.channelId);
        assertEquals(11, main.config.uid);
        // The plugin's user joins as audience under uid 11, and the anchor's handler records the
        // join.
        assertEquals(ChannelSession.ClientRole.AUDIENCE, main.config.role);
        assertTrue(main.isJoined());
        assertTrue(stage.seen.contains("11 joined room1"));
        assertEquals("PLAYING", stage.state("rtc_player").get("currentState"));
        assertEquals(true, stage.state("rtc_player").get("hasFirstFrame"));
        assertEquals(true, stage.event("onChannelStateChanged", "mainChannelJoined", true).get("mainChannelJoined"));
        // The first frame from uid 99 is tagged as coming from rtc.
        assertEquals("rtc", stage.event("firstFrame", "uid", 99).get("source"));
    }

    @Test
    public void startPlayRtmpPlaysTheUrlAndGetPlayerStateReportsIt() {
        // With no url the answer is 2, as for RTC without its keys.
        assertEquals(2, stage.play(2, args()));
        assertEquals(0, stage.play(2, args("url", URL1)));
        assertEquals(URL1, rtmp(true).getUrl());
        Map<?, ?> state = stage.state("rtmp_player_1");
        assertEquals("PLAYING", state.get("currentState"));
        assertEquals(true, state.get("hasFirstFrame"));
        assertEquals("main", stage.event("firstFrame", "source", "rtmp").get("channelType"));
        // In RTMP mode there is no rtc_player, so asking for it answers PLAYER_NOT_FOUND, and a
        // call without playerId answers INVALID_PARAMS.
        assertEquals("PLAYER_NOT_FOUND", stage.host.call("getPlayerState", args("playerId", "rtc_player")).errorCode);
        assertEquals("INVALID_PARAMS", stage.host.call("getPlayerState", args()).errorCode);
    }

    @Test
    public void startPlayRtcRtcJoinsMainAndSecondaryChannel() throws Exception {
        stage.anchor("room1", 99);
        stage.anchor("room2", 98);
        // The dst keys name the secondary channel, its token and its anchor; the first frames then
        // tell main (uid 99) from secondary (uid 98) by channelType.
        assertEquals(0, stage.play(3, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99,
                "dstChannelId", "room2", "dstToken", "t2", "dstTargetUid", 98)));
        assertTrue(cm.isMainChannelReady());
        assertEquals("room2", cm.getSecondaryChannelId());
        assertTrue(cm.isSecondaryChannelJoined());
        assertTrue(stage.seen.containsAll(List.of("11 joined room1", "11 joined room2")));
        assertEquals("main", stage.event("firstFrame", "uid", 99).get("channelType"));
        assertEquals("secondary", stage.event("firstFrame", "uid", 98).get("channelType"));
    }

    @Test
    public void startPlayRtcRtmpJoinsRtcAndPlaysRtmp() throws Exception {
        stage.anchor("room1", 99);
        // RTC comes from the channel keys and RTMP from url, and both players report PLAYING.
        assertEquals(0, stage.play(4, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99,
                "url", URL2)));
        assertTrue(cm.isMainChannelReady());
        assertEquals(URL2, rtmp(true).getUrl());
        assertEquals("PLAYING", stage.state("rtmp_player_1").get("currentState"));
        assertEquals("PLAYING", stage.state("rtc_player").get("currentState"));
    }

    @Test
    public void startPlayRtmpRtmpPlaysBothPlayers() {
        // the URL keys of this mode are hidden by the obfuscator (""): pass the key the code reads
        assertEquals(0, stage.play(5, args("", URL1)));
        // Both players end up on the same URL, and rtmp_player_2 is playing.
        assertEquals(URL1, rtmp(true).getUrl());
        assertEquals(URL1, rtmp(false).getUrl());
        assertEquals("PLAYING", stage.state("rtmp_player_2").get("currentState"));
        // event keeps the last match, so the rtmp first frame found is the second player's, tagged
        // secondary.
        assertEquals("secondary", stage.event("firstFrame", "source", "rtmp").get("channelType"));
    }

    @Test
    public void startPlayRtmpRtcPlaysRtmpAndJoinsSecondaryChannel() throws Exception {
        stage.anchor("room2", 98);
        // Mode 6 joins no main channel: uid 11 is used only in the secondary channel, where the
        // anchor sees it join.
        assertEquals(0, stage.play(6, args("url", URL1, "dstChannelId", "room2", "dstToken", "t2", "uid", 11,
                "dstTargetUid", 98)));
        assertEquals(URL1, rtmp(true).getUrl());
        assertTrue(rtmp(true).isPlaying());
        assertFalse(cm.hasMainChannel());
        assertTrue(cm.isSecondaryChannelJoined());
        assertTrue(stage.seen.contains("11 joined room2"));
        assertEquals("secondary", stage.event("firstFrame", "uid", 98).get("channelType"));
    }

    @Test
    public void aSingleToPkUpgradeHoldsThePkLayoutUntilTheSecondaryFirstFrame() throws Exception {
        stage.anchor("room1", 99);
        stage.anchor("room2", 98);
        stage.play(1, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99));
        VideoViewManager slots = VideoViewManager.getInstance();
        // Switching to mode 3 while single RTC plays leaves RTC_RTC pending on the
        // VideoViewManager instead of applying it.
        assertEquals(0, stage.host.call("setPlayMode", args("playMode", 3)).value);
        assertEquals(PlayMode.RTC_RTC, slots.pendingMode);
        stage.play(3, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99,
                "dstChannelId", "room2", "dstToken", "t2", "dstTargetUid", 98));
        // The pending mode is cleared only once the secondary channel's first frame from uid 98
        // has come.
        assertEquals("secondary", stage.event("firstFrame", "uid", 98).get("channelType"));
        assertFalse(slots.hasPendingMode);
    }

    @Test
    public void switchingBetweenTheMixedPkModesKeepsTheMainAndSubSlotsApart() throws Exception {
        stage.anchor("room1", 99);
        stage.anchor("room2", 98);
        // After going from mode 6 to mode 4, the main slot and the normalized sub slot must be two
        // different objects.
        stage.play(6, args("url", URL1, "dstChannelId", "room2", "dstToken", "t2", "uid", 11, "dstTargetUid", 98));
        stage.play(4, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99, "url", URL2));
        VideoViewManager slots = VideoViewManager.getInstance();
        assertNotSame(slots.getMainSlot(), slots.normalizeSubSlot());
        slots.swapMainSubSlots(); // the singleton outlives the test: put its slots back in their places
    }

    @Test
    public void updateSecondaryChannelJoinsThePkChannelAndForceStopLeavesIt() throws Exception {
        stage.anchor("room2", 98);
        stage.play(6, args("url", URL1));
        // type is checked first: a missing type answers INVALID_PARAMS, an unknown value
        // INVALID_TYPE.
        assertEquals("INVALID_PARAMS", stage.host.call("updateSecondaryChannel", args()).errorCode);
        assertEquals("INVALID_TYPE", stage.host.call("updateSecondaryChannel", args("type", "rtmp?")).errorCode);
        // the RTC type's name is hidden by the obfuscator (""): pass the value the code compares with
        assertEquals(0, stage.host.call("updateSecondaryChannel", args("type", "", "dstChannelId", "room2",
                "dstToken", "t2", "dstTargetUid", 98, "uid", 11)).value);
        // The join finishes after an idle round, and secondaryChannelReady then carries the
        // anchor's uid for room2.
        stage.host.idle();
        assertTrue(cm.isSecondaryChannelJoined());
        assertEquals(98, stage.event("secondaryChannelReady", "channelId", "room2").get("targetUid"));
        // Forcing the secondary channel off clears its id and the anchor sees 11 leave, while the
        // main RTMP player keeps playing.
        assertEquals(0, stage.host.call("forceStopSecondaryChannel", null).value);
        stage.host.idle();
        assertNull(cm.getSecondaryChannelId());
        assertTrue(stage.seen.contains("11 left room2"));
        assertTrue(rtmp(true).isPlaying());
    }

    @Test
    public void stopPlayMarksEveryPlayerStoppedAndModeNone() {
        stage.play(2, args("url", URL1));
        // stopPlay reports STOPPED both through getPlayerState and as an onPlayerStateChanged
        // event, and resets the play mode to 0.
        assertEquals(0, stage.host.call("stopPlay", null).value);
        assertEquals("STOPPED", stage.state("rtmp_player_1").get("currentState"));
        assertEquals("STOPPED", stage.event("onPlayerStateChanged", "playerId", "rtmp_player_1").get("newState"));
        assertEquals(0, stage.mode());
    }

    @Test
    public void pausePlayMutesAllStreamsAndResumePlayUnmutesThem() throws Exception {
        stage.play(2, args("url", URL1));
        // Pausing mutes rather than stops: the RTMP player and all remote RTC audio are muted, and
        // resume unmutes both with the player still playing.
        assertEquals(0, stage.host.call("pausePlay", null).value);
        assertEquals(true, field(rtmp(true), "muted"));
        assertEquals(true, field(cm, "allRemoteAudioMuted"));
        assertEquals(0, stage.host.call("resumePlay", null).value);
        assertEquals(false, field(rtmp(true), "muted"));
        assertEquals(false, field(cm, "allRemoteAudioMuted"));
        assertTrue(rtmp(true).isPlaying());
    }

    @Test
    public void muteRemoteAudioStreamAndImmediatelyMuteAllAudio() throws Exception {
        stage.anchor("room1", 99);
        stage.play(4, args("channelId", "room1", "token", "t", "uid", 11, "targetUid", 99, "url", URL2));
        // A per-uid mute is kept in a map from uid to flag; without muted the call answers
        // INVALID_PARAMS.
        assertEquals(0, stage.host.call("muteRemoteAudioStream", args("uid", 99, "muted", true)).value);
        assertEquals(Map.of(99, true), field(cm, "remoteAudioMuted"));
        assertEquals("INVALID_PARAMS", stage.host.call("muteRemoteAudioStream", args("uid", 99)).errorCode);
        // Muting everything covers remote RTC audio and the RTMP player together.
        assertEquals(0, stage.host.call("immediatelyMuteAllAudio", null).value);
        assertEquals(true, field(cm, "allRemoteAudioMuted"));
        assertEquals(true, field(rtmp(true), "muted"));
    }

    @Test
    public void setAudioRouteRoutesToSpeakerOnlyInPrivateChat() throws Exception {
        stage.anchor("chat1", 99);
        stage.play(1, args("channelId", "chat1", "token", "t", "uid", 11, "targetUid", 99));
        // In mode 1 the speaker request answers 0 yet leaves the speakerphone off; in mode 7 the
        // same call turns it on.
        assertEquals(0, stage.host.call("setAudioRoute", args("useSpeaker", true)).value);
        assertFalse(cm.getEngine().isSpeakerphoneEnabled());
        stage.play(7, args("channelId", "chat1", "token", "t", "uid", 11, "targetUid", 99));
        assertEquals(0, stage.host.call("setAudioRoute", args("useSpeaker", true)).value);
        assertTrue(cm.getEngine().isSpeakerphoneEnabled());
    }
}
