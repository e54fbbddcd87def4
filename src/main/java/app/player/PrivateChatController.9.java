package app.player;

import android.view.TextureView;

import app.video.VideoViewManager;

import log.Logger;

import obfuse.NPStringFog;

public class PrivateChatController {
    public ChannelManager engine;
    public boolean started = false;
    public int rightViewPos = 0;

    // Canvas setup state
    public enum CanvasState {
        NOT_SET,           // Initial state
        SETTING,           // Currently setting up canvas
        SET_LOCAL_ONLY,    // Only local video set up
        SET_REMOTE_ONLY,   // Only remote video set up
        SET_COMPLETE       // Both local and remote set up
    }

    // Canvas setup state management
    public volatile CanvasState state = CanvasState.NOT_SET;
    public volatile long canvasSetTime = 0L;
    public volatile int retryCount = 0;

    public void retrySetup() {
        Logger.debug(NPStringFog.decode(""));

        long currentTime = System.currentTimeMillis();
        long timeSinceSet = canvasSetTime > 0L ? (currentTime - canvasSetTime) : -1L;

        Logger.debug(NPStringFog.decode("") + state +
                NPStringFog.decode("") + canvasSetTime +
                "" + timeSinceSet +
                NPStringFog.decode("") + retryCount);

        if (!started) {
            Logger.warn(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug(NPStringFog.decode(""));

        // Don't retry if setup was recent (within 5 seconds)
        if (state == CanvasState.SET_COMPLETE && timeSinceSet >= 0L && timeSinceSet < 5000L) {
            Logger.debug(NPStringFog.decode("") + timeSinceSet +
                    NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.warn(NPStringFog.decode("") +
                state + NPStringFog.decode("") + timeSinceSet + "");

        // Re-check engine and video view availability
        ChannelManager channelManager = engine;
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.warn(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug(NPStringFog.decode(""));
        PlaybackController playback = PlaybackController.getInstance();

        if (playback == null || playback.getPlayer() == null) {
            Logger.warn(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug(NPStringFog.decode(""));

        VideoViewManager vvm = VideoViewManager.getInstance();
        if (vvm == null) {
            Logger.warn(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug(NPStringFog.decode(""));
        TextureView smallTextureView = vvm.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
        TextureView rightTextureView = vvm.getMainTextureView();
        String separator = NPStringFog.decode("");

        if (smallTextureView == null || rightTextureView == null) {
            Logger.warn(NPStringFog.decode("") +
                    (smallTextureView != null ? "" : "") + separator +
                    (rightTextureView != null ? "" : ""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        // Check TextureView availability
        boolean smallAvailable = smallTextureView.isAvailable();
        boolean rightAvailable = rightTextureView.isAvailable();
        Logger.debug(NPStringFog.decode("") + (smallAvailable ? "" : "") + NPStringFog.decode("") + (rightAvailable ? "" : ""));

        int smallWidth = smallTextureView.getWidth();
        int smallHeight = smallTextureView.getHeight();
        String visibilityLabel = NPStringFog.decode("");
        Logger.debug("" + smallWidth + "" + smallHeight +
                visibilityLabel + visibilityName(smallTextureView.getVisibility()) +
                separator + rightTextureView.getWidth() + "" + rightTextureView.getHeight() +
                visibilityLabel + visibilityName(rightTextureView.getVisibility()));
        Logger.debug("" + state + "");

        // Limit the number of retries
        retryCount++;
        if (retryCount > 5) {
            Logger.warn(NPStringFog.decode("") +
                    retryCount + "");
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug("" +
                retryCount + "");

        configureCanvas();

        Logger.debug(NPStringFog.decode(""));
    }

    public final void startVideoCanvasSetup(VideoViewManager viewManager, int position) {
        Logger.debug("");
        setupVideoCanvas(viewManager, position);
    }
}
