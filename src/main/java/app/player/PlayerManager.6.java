package app.player;

import android.os.Handler;
import android.os.Looper;

import app.util.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import app.status.PlaybackStatus;

/** Player manager. */
public class PlayerManager extends BaseManager {

    public VideoViewManager videoViewManager;
    public EffectManager effectManager;
    public EventCenter eventCenter;
    public Object playerHandle;

    // Player instances (main stream and second stream)
    public Object mainPlayer;
    public Object player2;

    public PlayerVideoView currentVideoView;
    public long lastUpdateTime = 0L;

    // Play mode state
    public int lastPlayMode = 0;
    public int pendingPlayMode = -1;

    public int targetUid = 0;
    public int dstTargetRemoteUid = 0; // target remote user ID
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable pendingTask = null;
    public ChannelCallback callback = null;

    // Room ID isolation
    public volatile boolean roomSwitching = false;
    public volatile long roomSwitchTime = 0L;
    public volatile int currentRoomId = 0; // current room ID
    public volatile int previousRoomId = 0; // previous room ID
    public volatile boolean paused = false;
    public volatile int operationCount = 0;
    public int resetCount = 0;
    public final Map playerStates = new ConcurrentHashMap<>();
    public int playMode = 0;

    /** Extracts the room ID from a URL containing "/live/". */
    public final int parseRoomId(String url) {
        try {
            if (url == null || url.isEmpty()) {
                return 0;
            }

            if (url.contains("/live/")) {
                String[] parts = url.split("/live/");
                if (parts.length > 1) {
                    String roomPart = parts[1].split("")[0];
                    return Integer.parseInt(roomPart);
                }
            }
        } catch (Exception e) {
            Logger.warn("PKV2-W: [PlayerManager] Failed to extract room ID from URL: " + url + ""
                    + e.getMessage());
        }
        return 0;
    }

    public final void muteAllRemoteAudio(boolean mute) {
        Logger.info(NPStringFog.decode("") + mute);

        // 1. RTM engine, obtained through the ChannelManager
        ChannelManager cm = ChannelManager.getInstance();
        if (cm != null) {
            Logger.info(NPStringFog.decode(""));
            if (cm.getEngine() != null) {
                cm.getEngine().muteAllRemoteAudioStreams(mute);
            }
        }

        // 2. RTMP players: the fields are untyped, so check the type before muting
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            Logger.info(NPStringFog.decode(""));
            ((RtmpPlayer) mainPlayer).setMuted(mute);
        }
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info(NPStringFog.decode(""));
            ((RtmpPlayer) player2).setMuted(mute);
        }

        Logger.info(NPStringFog.decode("") + (mute ? "" : ""));
    }

    public final int startRtmpPlayback(Map params) {

        String rtmpUrl = (String) params.get("url");
        if (rtmpUrl == null) {
            Logger.error("Missing RTMP URL (url parameter)");
            Logger.error("Received params: " + params);
            return 2; // INVALID_PARAMS
        }

        // Check whether the player is initialized
        RtmpPlayer player = (RtmpPlayer) mainPlayer;
        if (player == null) {
            Logger.warn("RTMP player not initialized, attempting to re-initialize...");

            // Try to initialize the player again
            initRtmpPlayer(1);

            // Check again
            player = (RtmpPlayer) mainPlayer;
            if (player == null) {
                Logger.error("RTMP player re-initialization failed");
                return 3; // PLAYER_NOT_READY
            }
            Logger.info("\ud83d\udd25 RTMP player re-initialization successful");
        }

        // Set the player parameters and start playing
        Logger.info("" + rtmpUrl);

        // Set the video view
        if (currentVideoView != null && currentVideoView.getMainVideoView() != null) {
            player.setVideoView(currentVideoView.getMainVideoView());
            Logger.info("");

            try {
                player.play(rtmpUrl);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.CONNECTING);
                Logger.info("");
                return 0; // SUCCESS
            } catch (Exception e) {
                Logger.exception("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
                return 1; // PLAY_FAILED
            }

        } else {
            Logger.error("");
            Logger.error("\u274c currentVideoView: " + (currentVideoView != null));
            return 1; // PLAY_FAILED
        }
    }

    public final void cleanup() {
        // Skip the play mode reset when the room ID does not match
        if (!isRoomIdValid(previousRoomId, "finishCleanup")) {
            Logger.warn("\ud83e\uddf9 [CLEANUP] \ud83d\udee1\ufe0f \u623f\u95f4ID\u4e0d\u5339\u914d\uff0c\u8df3\u8fc7playMode\u91cd\u7f6e");
            Logger.warn("" + previousRoomId);
            Logger.warn("" + currentRoomId);
            roomSwitching = false;
            return;
        }

        Logger.info("\ud83e\uddf9 \u5f00\u59cb\u6700\u7ec8\u6e05\u7406 - \u5f53\u524d\u6a21\u5f0f: " + playMode
                + NPStringFog.decode("") + pendingPlayMode);
        Logger.info("" + previousRoomId
                + "" + currentRoomId);

        // PK protection: check the target mode and the current mode
        boolean isPkMode = false;

        // Check 1: the pending mode
        if (pendingPlayMode != -1) {
            if (pendingPlayMode == 6 || pendingPlayMode == 4 || pendingPlayMode == 3
                    || pendingPlayMode == 5) {
                isPkMode = true;
                Logger.info("" + pendingPlayMode);
            }
        }

        // Check 2: the current mode, only while a pending mode is set
        if (!isPkMode && playMode > 0 && pendingPlayMode != -1) {
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                isPkMode = true;
                Logger.info("" + playMode);
            }
        }

        // Check 3: the player is still running, only while a pending mode is set
        if (!isPkMode && pendingPlayMode != -1 && isPlayerReady()) {
            isPkMode = true;
            Logger.info("");
        }

        int oldMode = playMode;
        if (isPkMode) {
            if (pendingPlayMode != -1) {
                Logger.info("" + playMode + ""
                        + pendingPlayMode);
                playMode = pendingPlayMode;
                lastPlayMode = playMode;
                pendingPlayMode = -1; // pending mode consumed
            } else {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4fdd\u6301\u5f53\u524d\u6a21\u5f0f " + playMode);
            }

            // Reset the first frame state so the new channel's first frame is reported
            FirstFrameManager frameManager = FirstFrameManager.getInstance();
            if (frameManager != null) {
                frameManager.clearFrames();
                Logger.info("");
            }

            // Also reset the first frame state of the video view slots
            if (videoViewManager != null) {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4e5f\u91cd\u7f6eVideoViewSlot\u9996\u5e27\u72b6\u6001\uff08\u9632\u6b62\u4e3b\u9891\u9053\u5361\u5c01\u9762\uff09");
                videoViewManager.resetAllFirstFrames();
            }

            Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u8df3\u8fc7\u4e8b\u4ef6\u53d1\u9001\u548c\u89c6\u56fe\u91cd\u7f6e\uff0c\u76f4\u63a5\u8fd4\u56de");
            return;
        }

        Logger.info("" + playMode + "");
        playMode = 0;
        lastPlayMode = 0;

        resetRemoteVideoState();

        // Reset the first frame state of all video slots
        if (videoViewManager != null) {
            Logger.info("\ud83e\uddf9 \u91cd\u7f6e\u6240\u6709\u89c6\u9891\u69fd\u4f4d\u7684\u9996\u5e27\u72b6\u6001");
            videoViewManager.resetAllFirstFrames();
        }

        // Notify Flutter of the mode change when the mode was not already 0
        Logger.info("");
        if (oldMode != 0) {
            Map<String, Object> modeData = new HashMap<>();
            modeData.put("oldMode", oldMode);
            modeData.put("newMode", 0);
            modeData.put("timestamp", System.currentTimeMillis());

            Logger.info("EVENT: SEND_TO_FLUTTER data=" + modeData);
            EventCenter.getInstance().sendEvent("onPlayModeChanged", modeData);
        }

        // Force the fullscreen layout
        if (currentVideoView != null) {
            Logger.info("");
            currentVideoView.setPlayMode(0); // single stream mode

            PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
            if (container != null) {
                Logger.info("");
                try {
                    container.restoreFullscreenLayout();
                    Logger.info("\ud83e\uddf9 \u2705 \u89c6\u56fe\u5bb9\u5668\u5e03\u5c40\u5df2\u5f3a\u5236\u91cd\u7f6e\u4e3a\u5168\u5c4f");
                } catch (Exception e) {
                    Logger.exception("", e);
                }
            } else {
                Logger.warn("\ud83e\uddf9 \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u5f3a\u5236\u91cd\u7f6e\u5e03\u5c40");
            }
        }

        // Clear the target UIDs only when no mode 7/8 is pending
        boolean hasMsgParam = (pendingPlayMode == 7 || pendingPlayMode == 8);
        if (!isPkMode && !isPlayerReady() && !hasMsgParam && pendingPlayMode == -1) {
            Logger.info("");
            targetUid = 0;
            dstTargetRemoteUid = 0;
        } else if (hasMsgParam) {
            Logger.info("" + targetUid
                    + ", dstTargetRemoteUid: " + dstTargetRemoteUid + ", pendingMode: "
                    + pendingPlayMode);
        } else {
            Logger.info("" + targetUid + ", dstTargetRemoteUid: "
                    + dstTargetRemoteUid);
        }

        Logger.info("" + (mainPlayer != null ? "" : "null"));
        Logger.info("" + (player2 != null ? "" : "null"));

        // Reset all first frame states
        FirstFrameManager frameManager = FirstFrameManager.getInstance();
        if (frameManager != null) {
            frameManager.resetAll();
            frameManager.setAnimating(false);
            Logger.info(NPStringFog.decode(""));
        }

        // Clear the player state cache
        playerStates.clear();

        ChannelManager cm = ChannelManager.getInstance();
        if (cm != null) {
            cm.cleanupOnChannelSwitch();
        }

        // Stop all effects on room switch
        EffectManager effectManager = EffectManager.getInstance();
        if (effectManager != null) {
            Logger.info("");
            effectManager.stopAll();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("");
                    processFrame(PlayerManager.this);
                }
            }, 100L); // 100 ms delay
        }

        Logger.info("");

        // Same PK checks as above, the current mode is checked without a pending mode
        boolean isPkUpgradePending = false;

        // Check 1: the pending mode
        if (pendingPlayMode != -1) {
            if (pendingPlayMode == 6 || pendingPlayMode == 4 || pendingPlayMode == 3
                    || pendingPlayMode == 5) {
                isPkUpgradePending = true;
                Logger.info("" + pendingPlayMode);
                if (playMode == 2 || playMode == 1) {
                    Logger.info("" + playMode + "" + pendingPlayMode);
                }
            }
        }
        // Check 2: the current mode
        if (!isPkUpgradePending && playMode > 0) {
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                isPkUpgradePending = true;
                Logger.info("" + playMode);
            }
        }
        // Check 3: the player is still running
        if (!isPkUpgradePending && isPlayerReady()) {
            isPkUpgradePending = true;
            Logger.info("");
        }

        if (isPkUpgradePending) {
            // Apply the pending mode instead of dropping it
            if (pendingPlayMode != -1) {
                Logger.info("" + playMode + ""
                        + pendingPlayMode);
                playMode = pendingPlayMode;
                lastPlayMode = playMode;
                pendingPlayMode = -1;
            } else {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4fdd\u6301\u5f53\u524d\u6a21\u5f0f " + playMode);
            }

            Logger.info("");
            return;
        } else if (pendingPlayMode == -1) {
            // Reset to 0 only when no next play mode is pending
            Logger.info("" + playMode + "");
            playMode = 0;
            lastPlayMode = 0;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode reset to 0");
        } else {
            // A pending mode exists: apply it and consume it
            Logger.info("\ud83e\uddf9 setPlayMode\u89e6\u53d1\u7684\u6e05\u7406\uff0c\u4fdd\u6301\u76ee\u6807\u6a21\u5f0f: " + playMode + "" + pendingPlayMode);
            playMode = pendingPlayMode;
            lastPlayMode = playMode;
            pendingPlayMode = -1;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode preserved as " + playMode);
        }
        Logger.info("\ud83e\uddf9 \u623f\u95f4\u5207\u6362\u6e05\u7406\u5b8c\u6210\uff0c\u64ad\u653e\u6a21\u5f0f\u5df2\u5904\u7406");
    }

    /**
     * Sets the mute state of the RTMP players.
     *
     * @param muted whether to mute
     */
    public void muteAudio(boolean muted) {
        Logger.info("PKV2-I: [PlayerManager] " + (muted ? "" : "") + NPStringFog.decode(""));

        try {
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                ((RtmpPlayer) mainPlayer).setMuted(muted);
            }

            if (player2 != null && player2 instanceof RtmpPlayer) {
                ((RtmpPlayer) player2).setMuted(muted);
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public final void clearMute() {
        applyMute(false);
    }

    public final void reset() {
        Logger.info(NPStringFog.decode(""));
        int currentUid = getTargetUid();
        Logger.info(NPStringFog.decode("") + currentUid);
        try {
            // 1. Stop all playback
            Logger.info(NPStringFog.decode(""));
            stopPlaying();
            Logger.info(NPStringFog.decode(""));

            // 2. Leave the RTM channels
            ChannelManager cm = getChannelManager();
            if (cm != null) {
                try {
                    cm.leaveSecondaryChannel();
                    cm.leaveMainChannel();
                } catch (Exception e) {
                    Logger.warn(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 3. Release the view resources
            Logger.info(NPStringFog.decode(""));
            VideoViewManager vvm = videoViewManager;
            if (vvm != null) {
                try {
                    vvm.reset();
                } catch (Exception e) {
                    Logger.warn(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 4. Release other resources
            Logger.info(NPStringFog.decode(""));
            System.gc();
            System.runFinalization();

            // 5. Restart playback after a delay
            mainHandler.postDelayed(() -> restartPlayback(currentUid), 100L);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public void setAudioMuted(boolean muted) {
        muteStream(muted, 0); // 0 = main stream
    }

}
