/*
 * Exercises RtmpPlayer over TXLivePlayer, checking that its own state and the PlaybackStatus
 * stored under its id in PlayerManager both follow play(). The state is CONNECTING at once; after
 * the main looper runs the posted events, it is PLAYING with the first-frame flag for a good URL,
 * or ERROR with a code and a message naming the URL for a bad one. Each test registers a new
 * status before creating the player and removes it after release.
 */
package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.player.PlayerManager;
import app.state.PlaybackStatus;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtmpPlayerTest {
    /**
     * The id must match the one given to RtmpPlayer, since the player updates the entry under that
     * key in playerStates.
     */
    private final PlaybackStatus status = new PlaybackStatus("rtmp_player_1", "");
    private RtmpPlayer player;

    @Before
    public void setUp() {
        PlayerManager.getInstance().playerStates.put("rtmp_player_1", status);
        player = new RtmpPlayer(RuntimeEnvironment.getApplication(), "rtmp_player_1");
        player.setVideoView(new TXCloudVideoView(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        player.release();
        PlayerManager.getInstance().playerStates.remove("rtmp_player_1");
    }

    @Test
    public void firstFrameSetsPlayingAndTheFirstFrameFlag() {
        player.play("rtmp://localhost/live/1001");
        assertEquals(PlaybackStatus.PlayerState.CONNECTING, player.getPlayerState());
        assertFalse(status.hasFirstFrame());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStatus.PlayerState.PLAYING, player.getPlayerState());
        assertEquals(PlaybackStatus.PlayerState.PLAYING, status.getState());
        assertTrue(status.hasFirstFrame());
    }

    @Test
    public void aBadOrUnsupportedUrlGoesToErrorWithCodeAndMessage() {
        player.play("rtmp://");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStatus.PlayerState.ERROR, player.getPlayerState());
        assertEquals(TXLivePlayer.PLAY_ERR_INVALID_URL, status.getErrorCode());
        player.play("ftp://localhost/live/1001.flv");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStatus.PlayerState.ERROR, status.getState());
        assertEquals(TXLivePlayer.PLAY_ERR_UNSUPPORTED_URL, status.getErrorCode());
        assertTrue(status.getErrorMessage(), status.getErrorMessage().contains("ftp://localhost/live/1001.flv"));
        assertFalse(player.isPlaying());
        assertFalse(status.hasFirstFrame());
    }
}
