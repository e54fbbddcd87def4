/*
 * Tests the private-chat method calls end to end. The plugin joins a chat channel on its RTC
 * engine, and a second engine made by PluginHost.peer plays the other user. Tests check the
 * channel config, which TextureView renders which video, the small window's layout, encoder and
 * microphone state, the play-mode cooldown and the events sent to Dart. Engine state is read by
 * reflection from the engine object's private fields, so those field names must match that class.
 * setUp resets the controller singleton and gives the slot TextureViews surfaces whenever they are
 * attached.
 */
package app;

import static org.junit.Assert.*;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.player.ChannelManager;
import app.player.PlayMode;
import app.player.PrivateChatController;
import app.video.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE;
import io.flutter.plugin.common.MethodCall;
import rtc.ChannelSession;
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

/** Private chat jobs: the chat channel on the RTC stand-in, a second stand-in engine as the other user. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatJobsTest {
    /**
     * Our engine's uid in the chat; the peer engine joins as TARGET, and remoteShownIn looks up
     * TARGET.
     */
    static final int SELF = 11;
    static final int TARGET = 22;

    PluginHost host;
    RtcEngine peer;
    /**
     * Synchronized because the peer's handler can add entries from engine threads while a test
     * reads the list.
     */
    final List<String> peerSaw = Collections.synchronizedList(new ArrayList<>());

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Reads a stand-in's state (the RTC stand-in keeps what it was asked for in private fields). */
    static Object field(Object o, String name) {
        try {
            // Only fields declared on the object's own runtime class are found; any lookup failure
            // becomes an AssertionError, which fails the test.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static RtcEngine rtc() {
        return ChannelManager.getInstance().getEngine();
    }

    static View localView() {
        // Null when no local canvas was ever set.
        VideoCanvas canvas = (VideoCanvas) field(rtc(), "localCanvas");
        return canvas == null ? null : canvas.view;
    }

    /** The view our engine renders the other user's video into, or null. */
    static Object remoteShownIn() {
        Object main = field(rtc(), "main");
        // The main channel object's shownIn map is keyed by remote uid; this is null when there is
        // no main channel or TARGET is not rendered.
        return main == null ? null : ((Map<?, ?>) field(main, "shownIn")).get(TARGET);
    }

    static TextureView bigView() {
        return VideoViewManager.getInstance().getMainTextureView();
    }

    static TextureView smallView() {
        return VideoViewManager.getInstance().getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
    }

    /** What the platform does when a TextureView on screen is drawn: it gets a surface, and its listener hears of it. */
    static void surfaceUp(TextureView tv) {
        // A detached view is never drawn, so it gets no surface until the attach listener below
        // runs.
        if (tv.isAttachedToWindow()) {
            PluginHost.surfacesReady(tv);
        }
    }

    /** The slots' TextureViews get a surface now and each time they are (re)attached, as on a device. */
    static void surfacesUp() {
        for (TextureView tv : new TextureView[] {bigView(), smallView()}) {
            tv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Posted rather than run at once, so the surface arrives after attaching has
                    // finished, on the next idle.
                    v.post(() -> surfaceUp(tv));
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            // Views that are already attached get their surface now, since their attach event has
            // passed.
            surfaceUp(tv);
        }
    }

    static boolean shows(View v, String text) {
        // isShown requires the view and every ancestor to be visible and attached, so a name
        // inside a hidden container does not count.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Map<String, Object> chatArgs() {
        // The 120 by 160 small window set here is the size the layout tests expect to come back.
        return args("channelId", "chat1", "token", "tok", "uid", SELF, "targetUid", TARGET,
                "callType", "CALL_TYPE_VIDEO", "smallW", 120, "smallH", 160, "rightViewTop", 100, "rightViewPos", 10);
    }

    void startChat() {
        // The mode call's answer is not checked; only startPrivateChat must answer 0.
        host.call("setPlayMode", args("playMode", 7));
        assertEquals(0, host.call("startPrivateChat", chatArgs()).value);
    }

    /** The other user: a second stand-in engine that joins the chat channel as a broadcaster with its camera on. */
    void peerJoins() throws Exception {
        // The handler records what the peer sees of our engine: joins, leaves and video state
        // changes.
        peer = PluginHost.peer("chat1", TARGET, new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                peerSaw.add("joined " + uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                peerSaw.add("offline " + uid);
            }

            @Override
            public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                peerSaw.add("video " + uid + " " + state);
            }
        });
        // Lets the join callbacks on both engines reach the main thread before assertions.
        host.idle();
    }

    Map<?, ?> lastEvent(String name) {
        List<MethodCall> named = host.eventsNamed(name);
        assertFalse("no " + name, named.isEmpty());
        // The arguments of the last event with this name; a test fails with "no <name>" if none
        // was sent.
        return (Map<?, ?>) named.get(named.size() - 1).arguments;
    }

    int playMode() {
        return (Integer) ((Map<?, ?>) host.call("getCurrentPlayMode", null).value).get("playMode");
    }

    @Before
    public void setUp() {
        // Cleared so a chat left active by an earlier test does not carry over through the
        // singleton.
        PrivateChatController.instance = null;
        // Switched back on because some tests turn video or audio off, and ChannelManager keeps
        // that state across tests.
        ChannelManager.getInstance().setVideoEnabled(true);
        ChannelManager.getInstance().setAudioEnabled(true);
        host = new PluginHost();
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        host.createView(0, null);
        // Must follow createView, since only attached TextureViews get a surface at once.
        surfacesUp();
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.destroy();
        }
        // Safe to call with no chat active, as stoppingWhenNotStartedLeavesTheLiveRoomAlone shows.
        host.call("stopPrivateChat", null);
        host.close();
    }

    @Test
    public void startPrivateChatJoinsAsBroadcasterAndShowsTheOtherUserInTheBigWindow() throws Exception {
        startChat();
        ChannelSession.Config chat = ChannelManager.getInstance().getMainChannel().config;
        assertEquals("chat1", chat.channelId);
        assertEquals(SELF, chat.uid);
        assertEquals(ChannelSession.ClientRole.BROADCASTER, chat.role);
        // Until the windows are swapped, our camera renders into the small view.
        assertSame(smallView(), localView());
        assertEquals(7, playMode());
        assertEquals(args("isActive", true, "selfUid", SELF, "targetUid", TARGET), lastEvent("onPrivateChatStateChanged"));

        peerJoins();
        assertSame(bigView(), remoteShownIn());
        // The peer must both see us join and see our video decoding; the message prints everything
        // it saw.
        assertTrue(peerSaw.toString(), peerSaw.contains("joined " + SELF)
                && peerSaw.contains("video " + SELF + " " + Constants.REMOTE_VIDEO_STATE_DECODING));
    }

    @Test
    public void theOtherUsersVideoComesBackWhenTheyTurnTheirCameraOnAgain() throws Exception {
        startChat();
        peerJoins();
        // With the peer's camera off our engine keeps no view for TARGET; turning it back on puts
        // it in the big view again.
        peer.enableLocalVideo(false);
        host.idle();
        assertNull(remoteShownIn());
        peer.enableLocalVideo(true);
        host.idle();
        assertSame(bigView(), remoteShownIn());
    }

    @Test
    public void stopPrivateChatLeavesTheChannelAndTellsDart() throws Exception {
        startChat();
        peerJoins();
        // Without the wait the stop would fall inside the cooldown that follows the mode switch.
        Thread.sleep(350); // a hang-up comes later than the 300 ms play-mode cooldown
        assertEquals(0, host.call("stopPrivateChat", null).value);
        host.idle();
        assertNull(ChannelManager.getInstance().getMainChannel());
        assertTrue(peerSaw.toString(), peerSaw.contains("offline " + SELF));
        // The closing event carries only isActive, and the play mode returns to 0.
        assertEquals(args("isActive", false), lastEvent("onPrivateChatStateChanged"));
        assertFalse(PrivateChatController.getInstance().isPrivateChatActive());
        assertEquals(0, playMode());
    }

    @Test
    public void switchPrivateChatVideoPositionSwapsTheWindows() throws Exception {
        startChat();
        peerJoins();
        assertEquals(0, host.call("switchPrivateChatVideoPosition", null).value);
        host.idle();
        // The swap puts our camera in the big view and the other user in the small one, and
        // reports isRight true.
        assertEquals(args("isRight", true), lastEvent("onPrivateChatPositionSwitched"));
        assertSame(bigView(), localView());
        assertSame(smallView(), remoteShownIn());
    }

    @Test
    public void setPrivateChatAvatarInfoNamesTheOtherUserInTheBigWindow() {
        startChat();
        assertEquals(0, host.call("setPrivateChatAvatarInfo", args("selfName", "Me", "selfAvatarUrl", "",
                "targetName", "Her", "targetAvatarUrl", "")).value);
        // With the remote video hidden, the left container must show the other user's name.
        host.call("setPrivateChatVideoVisible", args("isLocalVisible", true, "isRemoteVisible", false));
        assertTrue(shows(PlayerLayoutContainer.getCurrentInstance().getLeftVideoContainer(), "Her"));
    }

    @Test
    public void aSideAvatarShownAgainAfterTheChatUiWasClearedShowsItsName() {
        startChat();
        PrivateChatController.getInstance().clearPrivateChatUi();
        PlayerLayoutContainer c = PlayerLayoutContainer.getCurrentInstance();
        // The avatar file does not exist, yet the name must still show.
        c.updateSideAvatar(args("position", "left", "avatarUrl", "/no/such/avatar.png", "name", "Her", "showAvatar", true));
        assertTrue(shows(c.getLeftVideoContainer(), "Her"));
    }

    @Test
    public void setPrivateChatVideoArgsPlacesTheSmallWindow() {
        startChat();
        assertEquals(0, host.call("setPrivateChatVideoArgs", args("smallW", 90, "smallH", 150,
                "rightViewTop", 50, "rightViewPos", 10, "targetUid", TARGET)).value);
        PlayerLayoutContainer c = PlayerLayoutContainer.getCurrentInstance();
        View small = c.getRightVideoContainer();
        assertEquals(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, c.getCurrentMode());
        assertEquals(90, small.getWidth());
        assertEquals(150, small.getHeight());
        // x is 1080 - 90 - 10 = 980: the host view's width minus smallW minus rightViewPos, so the
        // position is measured from the right edge; y equals rightViewTop.
        assertEquals(1080 - 90 - 10, small.getX(), 0.5);
        assertEquals(50, small.getY(), 0.5);
    }

    @Test
    public void aSmallWindowOfAnotherSizeIsResizedAndShownByTheLayout() {
        startChat();
        PlayerLayoutContainer c = PlayerLayoutContainer.getCurrentInstance();
        View small = c.getRightVideoContainer();
        // Shrinks the window to 50 by 50; applyVideoLayout must restore the 120 by 160 from
        // chatArgs and show it.
        small.setLayoutParams(new android.widget.FrameLayout.LayoutParams(50, 50)); // left from another layout
        host.idle();
        c.applyVideoLayout();
        host.idle();
        assertEquals(120, small.getWidth());
        assertEquals(160, small.getHeight());
        assertTrue(small.isShown());
    }

    @Test
    public void setPrivateChatVideoVisibleHidesTheLocalVideo() {
        startChat();
        assertEquals(0, host.call("setPrivateChatVideoVisible",
                args("isLocalVisible", false, "isRemoteVisible", true)).value);
        // isShown turns false once local video is hidden.
        assertFalse(smallView().isShown());
    }

    @Test
    public void setPrivateChatMirrorSetsTheEncoderMirror() {
        startChat();
        assertEquals(0, host.call("setPrivateChatMirror", args("isMirror", false)).value);
        // The mirror mode sits inside the engine's encoder configuration, read field by field.
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED, field(field(rtc(), "encoderConfig"), "mirrorMode"));
        assertEquals(0, host.call("setPrivateChatMirror", args("isMirror", true)).value);
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED, field(field(rtc(), "encoderConfig"), "mirrorMode"));
    }

    @Test
    public void enablePrivateChatVideoStopsAndResumesTheCameraStream() throws Exception {
        startChat();
        peerJoins();
        assertEquals(0, host.call("enablePrivateChatVideo", args("enabled", false)).value);
        host.idle();
        // The peer's last observation of our video decides it, so earlier entries do not matter.
        assertEquals("video " + SELF + " " + Constants.REMOTE_VIDEO_STATE_STOPPED, peerSaw.get(peerSaw.size() - 1));
        assertFalse(ChannelManager.getInstance().isVideoEnabled());
        assertEquals(0, host.call("enablePrivateChatVideo", args("enabled", true)).value);
        host.idle();
        assertEquals("video " + SELF + " " + Constants.REMOTE_VIDEO_STATE_DECODING, peerSaw.get(peerSaw.size() - 1));
        assertTrue(ChannelManager.getInstance().isVideoEnabled());
    }

    @Test
    public void enablePrivateChatAudioTurnsOnlyTheMicrophone() {
        startChat();
        assertEquals(0, host.call("enablePrivateChatAudio", args("enabled", false)).value);
        // Only the microphone goes off; the video flag stays on.
        assertEquals(false, field(rtc(), "localAudioEnabled"));
        assertFalse(ChannelManager.getInstance().isAudioEnabled());
        assertTrue(ChannelManager.getInstance().isVideoEnabled());
    }

    @Test
    public void clearCooldownProtectionLetsAChatFollowAPkAtOnce() {
        host.call("setPlayMode", args("playMode", 3));
        host.call("setPlayMode", args("playMode", 7));
        // The second switch, made right after the first, is held off, so the mode stays 3.
        assertEquals(3, playMode()); // within 3 s of a PK mode the switch is held off
        assertEquals(0, host.call("clearCooldownProtection", args("reason", "page")).value);
        // After clearing, the chat starts at once without waiting out the cooldown.
        assertEquals(0, host.call("startPrivateChat", chatArgs()).value);
        assertEquals(7, playMode());
    }

    @Test
    public void startingAgainWhileInTheChatIsRejectedAndKeepsTheChat() {
        startChat();
        // The second start answers the negated join-rejected code; the first chat's uid and its
        // single state event remain.
        assertEquals(-Constants.ERR_JOIN_CHANNEL_REJECTED, host.call("startPrivateChat", chatArgs()).value);
        assertEquals(SELF, ChannelManager.getInstance().getMainChannel().config.uid);
        assertTrue(PrivateChatController.getInstance().isPrivateChatActive());
        assertEquals(1, host.eventsNamed("onPrivateChatStateChanged").size());
    }

    @Test
    public void stoppingWhenNotStartedLeavesTheLiveRoomAlone() {
        host.call("setPlayMode", args("playMode", 1));
        // A live room named room1 is joined before stopping, so the test can check it is still
        // joined afterwards.
        host.call("startPlay", args("params", args("playMode", 1, "channelId", "room1", "token", "t", "uid", SELF)));
        assertEquals(0, host.call("stopPrivateChat", null).value);
        assertTrue(ChannelManager.getInstance().isMainChannelReady());
        assertEquals("room1", ChannelManager.getInstance().getMainChannelName());
        assertTrue(host.eventsNamed("onPrivateChatStateChanged").isEmpty());
        assertEquals(1, playMode());
    }

    @Test
    public void aMirrorSetBeforeTheChatIsUsedWhenItStarts() {
        assertEquals(0, host.call("setPrivateChatMirror", args("isMirror", false)).value);
        // The mirror choice is kept and no encoder configuration exists until the chat applies it.
        assertNull(field(rtc(), "encoderConfig"));
        startChat();
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED, field(field(rtc(), "encoderConfig"), "mirrorMode"));
    }

    @Test
    public void fromThePreviewTheCameraStaysInTheBigWindowUntilTheOtherUserJoins() throws Exception {
        host.call("setPlayMode", args("playMode", 8));
        assertEquals(0, host.call("startLocalPreview", null).value);
        // The preview's local view is captured so the test can check that starting the chat keeps
        // the same view.
        View preview = localView();
        assertNotNull(preview);
        assertEquals(0, host.call("startPrivateChat", chatArgs()).value);
        assertSame(preview, localView());
        assertEquals(7, playMode());

        peerJoins();
        // Once the other user joins, our camera moves to the small view and theirs takes the big
        // one.
        assertSame(smallView(), localView());
        assertSame(bigView(), remoteShownIn());
    }

    @Test
    public void chatCallsWithoutTheirFlagsAreInvalid() {
        startChat();
        for (String method : new String[] {"setPrivateChatMirror", "setPrivateChatVideoVisible",
                "enablePrivateChatVideo", "enablePrivateChatAudio"}) {
            // Each call without its flag is refused with INVALID_PARAMS, and the active chat is
            // left as it was.
            assertEquals(method, "INVALID_PARAMS", host.call(method, args()).errorCode);
        }
        assertTrue(PrivateChatController.getInstance().isPrivateChatActive());
    }
}
