/*
 * Drives the ChannelManager singleton through initEngine, then join and leave of its main and
 * secondary channels on io.agora's RtcEngine. settle() runs before each check because join and
 * leave outcomes arrive asynchronously. tearDown clears the leave callback, releases the manager,
 * destroys any second engine a test created and removes the rtc_player state, so the singletons
 * carry nothing into the next test.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.TextureView;

import app.state.PlaybackStatus;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rtc.ChannelSession;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
    private final ChannelManager cm = ChannelManager.getInstance();
    /**
     * Synchronized because the anchor's handler adds to it from the engine's callback thread while
     * the test thread reads it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private RtcEngine anchor;

    /** Lets the stand-in engine's callback thread answer, then runs what it posted to the main thread. */
    private static void settle() throws InterruptedException {
        // Four rounds of a 30 ms sleep plus a main-looper idle, about 120 ms in all, also catch
        // callbacks posted by work that ran in an earlier round.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        cm.setLeaveChannelCallback(null);
        cm.release();
        if (anchor != null) {
            anchor.destroy();
        }
        PlayerManager.getInstance().playerStates.remove("rtc_player");
    }

    @Test
    public void joinAndLeaveOfMainAndSecondaryChannelReachTheHandlerOncePerChannel() throws Exception {
        // Before initEngine a join fails with the negated ERR_NOT_INITIALIZED; the manager reports
        // engine errors as negative numbers.
        assertEquals(-Constants.ERR_NOT_INITIALIZED, cm.joinMainChannel("room1", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        assertEquals(0, cm.initEngine(RuntimeEnvironment.getApplication(), "app"));
        assertEquals(0, cm.joinMainChannel("room1", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        assertEquals(0, cm.joinSecondaryChannel("room2", "t2", 11, ChannelSession.ClientRole.AUDIENCE));
        settle();
        assertTrue(cm.isMainChannelReady());
        assertTrue(cm.isSecondaryChannelJoined());
        assertEquals("room2", cm.getSecondaryChannelId());

        List<String> left = Collections.synchronizedList(new ArrayList<>());
        cm.setLeaveChannelCallback(left::add);
        cm.leaveMainChannel();
        cm.leaveSecondaryChannel();
        // This duplicate leave must not reach the callback again, so left holds each channel name
        // once, in leave order.
        cm.leaveSecondaryChannel();
        settle();
        assertEquals(List.of("room1", "room2"), left);
        assertFalse(cm.hasMainChannel());
        assertNull(cm.getSecondaryChannelId());
    }

    @Test
    public void aBroadcasterInTheSameChannelIsSeenAsARemoteUserAndShowsItsVideo() throws Exception {
        PlaybackStatus rtc = new PlaybackStatus("rtc_player", "");
        // The first-frame flag is read from the status registered under rtc_player, so that status
        // must be in place before the join.
        PlayerManager.getInstance().playerStates.put("rtc_player", rtc);
        cm.initEngine(RuntimeEnvironment.getApplication(), "app");
        // A second engine joins room1 as broadcaster uid 99, giving the manager's audience uid 11
        // a remote user to see, and logs the users it sees itself.
        anchor = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                seen.add(uid + " joined");
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                seen.add(uid + " left");
            }
        });
        anchor.enableVideo();
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        assertEquals(0, anchor.joinChannel("t", "room1", 99, options));
        assertEquals(0, cm.joinMainChannel("room1", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        cm.setupRemoteVideo(new TextureView(RuntimeEnvironment.getApplication()), true, 99);
        settle();
        assertTrue(rtc.hasFirstFrame());
        cm.leaveMainChannel();
        settle();
        assertEquals(List.of("11 joined", "11 left"), seen);
    }

    @Test
    public void aJoinWithoutChannelNameIsRefusedAndKeepsTheChannelsAsTheyWere() throws Exception {
        cm.initEngine(RuntimeEnvironment.getApplication(), "app");
        // Empty and null channel names are both refused with the negated ERR_INVALID_ARGUMENT and
        // leave no channel behind.
        assertEquals(-Constants.ERR_INVALID_ARGUMENT, cm.joinMainChannel("", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        assertEquals(-Constants.ERR_INVALID_ARGUMENT, cm.joinSecondaryChannel(null, "t", 11, ChannelSession.ClientRole.AUDIENCE));
        assertFalse(cm.hasMainChannel());
        assertNull(cm.getSecondaryChannelId());
        assertEquals(0, cm.joinMainChannel("room1", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        // While room1 is held, another main join is refused with the negated
        // ERR_JOIN_CHANNEL_REJECTED and room1 stays the main channel.
        assertEquals(-Constants.ERR_JOIN_CHANNEL_REJECTED, cm.joinMainChannel("room3", "t", 11, ChannelSession.ClientRole.AUDIENCE));
        assertEquals("room1", cm.getMainChannelName());
    }
}
