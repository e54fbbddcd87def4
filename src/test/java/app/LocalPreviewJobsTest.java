/*
 * Robolectric tests of the local camera preview jobs, sent through a PluginHost in play mode 8.
 * The helpers come from PrivateChatJobsTest: rtc() gives the engine whose private fields field()
 * reads, and localView() gives the view the preview is drawn into. setUp drops
 * PrivateChatController's instance so that a controller from an earlier test is not reused.
 * tearDown turns video and audio back on and stops the preview, since ChannelManager is a
 * singleton whose flags would carry over.
 */
package app;

import static app.PrivateChatJobsTest.args;
import static app.PrivateChatJobsTest.field;
import static app.PrivateChatJobsTest.localView;
import static app.PrivateChatJobsTest.rtc;
import static org.junit.Assert.*;

import app.player.ChannelManager;
import app.player.PrivateChatController;
import app.video.VideoViewManager;
import io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local camera preview jobs, on the RTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalPreviewJobsTest {
    PluginHost host;

    @Before
    public void setUp() {
        PrivateChatController.instance = null;
        host = new PluginHost();
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        host.createView(0, null);
        host.call("setPlayMode", args("playMode", 8));
    }

    @After
    public void tearDown() {
        host.call("enableLocalPreviewVideo", args("enabled", true));
        host.call("enableLocalPreviewAudio", args("enabled", true));
        host.call("stopLocalPreview", null);
        host.close();
    }

    @Test
    public void startLocalPreviewShowsTheCameraInTheMainSlot() {
        assertEquals(0, host.call("startLocalPreview", null).value);
        assertEquals(true, field(rtc(), "previewing"));
        // The preview goes into the main slot's container rather than into a separate view.
        assertSame(VideoViewManager.getInstance().getMainSlot().getContainer(), localView());
    }

    @Test
    public void stopLocalPreviewStopsTheCamera() {
        host.call("startLocalPreview", null);
        assertEquals(0, host.call("stopLocalPreview", null).value);
        assertEquals(false, field(rtc(), "previewing"));
    }

    @Test
    public void switchCameraTurnsToTheBackCameraUnmirrored() {
        host.call("startLocalPreview", null);
        assertEquals(0, host.call("switchCamera", null).value);
        assertFalse(rtc().isFrontCamera());
        // Leaving the front camera also sets the encoder's mirror mode to disabled.
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED, field(field(rtc(), "encoderConfig"), "mirrorMode"));
    }

    @Test
    public void enableLocalPreviewVideoTurnsTheCamera() {
        host.call("startLocalPreview", null);
        assertEquals(0, host.call("enableLocalPreviewVideo", args("enabled", false)).value);
        assertEquals(false, field(rtc(), "localVideoEnabled"));
        // Each toggle is kept twice, on the engine and in ChannelManager, and both must change.
        assertFalse(ChannelManager.getInstance().isVideoEnabled());
    }

    @Test
    public void enableLocalPreviewAudioTurnsTheMicrophone() {
        host.call("startLocalPreview", null);
        assertEquals(0, host.call("enableLocalPreviewAudio", args("enabled", false)).value);
        assertEquals(false, field(rtc(), "localAudioEnabled"));
        assertFalse(ChannelManager.getInstance().isAudioEnabled());
    }
}
