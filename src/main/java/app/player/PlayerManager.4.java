package app.player;

import android.view.TextureView;

import logging.Logger;

import rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import media.ChannelSession;
import media.PlaybackStatus;

/**
 * PlayerManager - RTC and RTMP player management
 * 
 * Uses ChannelSession for RTC channel management
 */
public class PlayerManager extends BaseManager {
    
    // Core components
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public Object rtcPlayer;

    public Object mainPlayer;    // First RTMP player
    public Object player2;       // Second RTMP player

    public PlayerVideoView currentVideoView; // View reference for surface management
    
    // State tracking
    public int targetUid = 0;
    public int dstTargetRemoteUid = 0;
    public volatile boolean active = false;
    public volatile int errorCode = -1;
    public volatile long bufferedMs = 0L;
    public volatile String errorMessage = null;
    public final Object lock = new Object();

    public volatile int currentRoomId = 0;
    public volatile int previousRoomId = 0;
    public volatile long durationMs = 0L;
    public final Map cache = new ConcurrentHashMap();
    public final Map playerStates = new ConcurrentHashMap();

    // Surface management for delayed channel joining
    public PendingJoin pendingJoin;

    // Current play mode
    public int playMode = 0;

    /**
     * Pending join parameters for surface preparation
     */
    public static class PendingJoin {
        public final String channelId;
        public final String token;
        public final int uid;
        public final ChannelSession.ClientRole role;

        public PendingJoin(String channelId, String token, int uid, ChannelSession.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * Rebuilds the video output after a reconnection, depending on the play mode
     */
    public final void rebuildAfterReconnect() {
        try {
            Logger.info("\ud83d\udd04 \u6267\u884c\u91cd\u8fde\u540e\u7684\u89c6\u9891\u91cd\u5efa...");
            
            switch (playMode) {
                case 1:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 3:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 4:
                case 6:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 7:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                default:
                    Logger.warn("\ud83d\udd04 \u4e0d\u652f\u6301\u7684\u64ad\u653e\u6a21\u5f0f\uff0c\u8df3\u8fc7\u91cd\u5efa: " + playMode);
                    break;
            }
            
            Logger.info("\ud83d\udd04 \u2705 \u91cd\u8fde\u540e\u89c6\u9891\u91cd\u5efa\u5b8c\u6210");
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * Joins the main RTC channel and, when its parameters are given, the secondary channel
     */
    public final int joinChannels(Map data) {
        String channelId = (String) data.get("channelId");
        String token = (String) data.get("token");
        Integer uidInt = (Integer) data.get("uid");
        Integer targetUidInt = (Integer) data.get("targetUid");
        String roleStr = (String) data.get("role");

        // Secondary channel parameters
        String dstChannelId = (String) data.get("dstChannelId");
        String dstToken = (String) data.get("dstToken");
        Integer dstTargetUidInt = (Integer) data.get("dstTargetUid");
        String dstRoleStr = (String) data.get("dstRole");

        if (channelId == null || token == null || uidInt == null) {
            Logger.error("Missing main channel parameters");
            return 2;
        }

        this.targetUid = targetUidInt != null ? targetUidInt : 0;
        this.dstTargetRemoteUid = dstTargetUidInt != null ? dstTargetUidInt : 0;

        Logger.info("");
        Logger.info("" + channelId + ", targetUid: " + this.targetUid);
        Logger.info("" + dstChannelId + ", targetUid: " + this.dstTargetRemoteUid);

        // Join main channel with specified role
        ChannelSession.ClientRole mainRole = parseRole(roleStr, "audience");
        Logger.info("\ud83c\udfad Main channel role: " + mainRole);
        
        // Check if ChannelManager is available
        ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (cm == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        
        int mainResult = cm.joinChannel(channelId, token, uidInt, mainRole);
        if (mainResult != 0) {
            // Special handling for error -17 (already connected)
            if (mainResult == -17) {
                Logger.warn("\u26a0\ufe0f \u4e3b\u9891\u9053\u52a0\u5165\u88ab\u62d2\u7edd(-17)\uff0c\u53ef\u80fd\u5df2\u7ecf\u8fde\u63a5\uff0c\u5c1d\u8bd5\u7ee7\u7eed\u6d41\u7a0b");
                Logger.warn("\u26a0\ufe0f \u8fd9\u901a\u5e38\u53d1\u751f\u57281->3\u5347\u7ea7\u65f6Agora SDK\u72b6\u6001\u4e0eJava\u5bf9\u8c61\u72b6\u6001\u4e0d\u540c\u6b65");
                // Don't return error, continue to attempt secondary channel join
            } else {
                Logger.error("\u274c Failed to join main channel: " + mainResult);
                return mainResult;
            }
        } else {
            Logger.info("\u2705 \u4e3b\u9891\u9053\u52a0\u5165\u6210\u529f");
        }

        // Join secondary channel when its parameters are present
        if (dstChannelId != null && dstToken != null) {
            Logger.info("" + dstChannelId + ", targetUid: " + (dstTargetUidInt != null ? dstTargetUidInt : 0));
            
            // Skip if the secondary channel is already joined to the same room
            if (cm.isSecondaryChannelJoined() && dstChannelId.equals(cm.getSecondaryChannelId())) {
                Logger.info("\ud83d\udeab \u526f\u9891\u9053\u5df2\u52a0\u5165\u76f8\u540c\u623f\u95f4 " + dstChannelId + "\uff0c\u8df3\u8fc7\u91cd\u590d\u52a0\u5165");
                Logger.info("\u2705 \u53ccRTC\u9891\u9053\u5df2\u8fde\u63a5\uff0c\u4e3b\u9891\u9053: " + channelId + "" + dstChannelId);
            } else {
                ChannelSession.ClientRole dstRole = parseRole(dstRoleStr, "audience");
                Logger.info("\ud83c\udfad Secondary channel role: " + dstRole);
                
                int dstResult = cm.joinSecondaryChannel(dstChannelId, dstToken, uidInt, dstRole);
                if (dstResult != 0) {
                    Logger.warn("\u26a0\ufe0f Failed to join secondary channel: " + dstResult);
                } else {
                    Logger.info("\u2705 \u53ccRTC\u9891\u9053\u52a0\u5165\u6210\u529f\uff0c\u4e3b\u9891\u9053: " + channelId + "" + dstChannelId);
                }
            }
        } else {
            Logger.warn("\u26a0\ufe0f \u7f3a\u5c11\u526f\u9891\u9053\u53c2\u6570\uff0c\u5c06\u53ea\u4f7f\u7528\u4e3b\u9891\u9053");
        }

        // Join success means we're in PLAYING state
        onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
        return 0;
    }


    /**
     * Handles an RTC status code: ignores failure callbacks arriving within 3 seconds of
     * an active session's start, then forwards the code to the channel manager
     */
    public final void handleState(int statusCode) {
        synchronized (lock) {
            if (statusCode == 0 && active) {
                Logger.info(NPStringFog.decode("") + errorMessage);
                resetSession();
            } else if (active && !isPkMode2(statusCode)) {
                long currentTime = System.currentTimeMillis();

                if (bufferedMs > currentTime) {
                    Logger.error(NPStringFog.decode("") + bufferedMs +
                          NPStringFog.decode("") + currentTime + NPStringFog.decode(""));
                    resetSession();
                } else {
                    if (currentTime - bufferedMs < 3000L) {
                        if (isPkMode2(playMode) && (statusCode == 1 || statusCode == 2)) {
                            Logger.warn(NPStringFog.decode("") + playMode + " -> " + statusCode +
                                   "\uff09\uff0c\u53ef\u80fd\u662f\u65e7\u4e8b\u4ef6\u5bfc\u81f4 - \u5269\u4f59\u4fdd\u62a4\u65f6\u95f4: " + (3000L - (currentTime - bufferedMs)) +
                                   NPStringFog.decode("") + errorMessage);
                        } else {
                            Logger.warn(NPStringFog.decode("") + errorCode + NPStringFog.decode("") + statusCode +
                                  NPStringFog.decode("") + (3000L - (currentTime - bufferedMs)) +
                                  NPStringFog.decode("") + errorMessage);
                        }
                        return;
                    }

                    Logger.info(NPStringFog.decode("") + errorMessage);
                    resetSession();
                }
            }
        }
        
        // Forward the status code to the channel manager
        ChannelManager cm = getChannelManager();
        if (cm != null) {
            Logger.info("" + statusCode);
            cm.dispatchStatus(statusCode);
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }


    /**
     * Start delayed RTMP player (for surface-dependent scenarios)
     */
    public final void startDelayedRtmp(String url, boolean[] success) {
        try {
            // Skip if the player has been released meanwhile
            if (player2 == null) {
                Logger.warn("\ud83d\udd25 \u5ef6\u8fdf\u542f\u52a8\u65f6\u64ad\u653e\u56682\u5df2\u88ab\u91ca\u653e\uff0c\u8df3\u8fc7");
                return;
            }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) player2;
            PlayerVideoView videoView = currentVideoView;
            if (videoView != null && videoView.getSecondView() != null) {
                rtmpPlayer.setVideoOutput(videoView.getSecondView());
                Logger.info("\ud83d\udd25 \u64ad\u653e\u56682\u89c6\u9891\u8f93\u51fa\u7ed1\u5b9a\u6210\u529f\uff08\u5ef6\u8fdf\u542f\u52a8\uff09");
            } else {
                Logger.warn("" + (videoView != null) + ", CloudView2: " + (videoView != null && videoView.getSecondView() != null));
            }

            rtmpPlayer.play(url);
            onPlayerStateChanged("rtmp_player_2", PlaybackStatus.PlayerState.PLAYING);
            success[0] = true;
            Logger.info("");
        } catch (Exception e) {
            Logger.error("\ud83d\udd25 \u64ad\u653e\u56682\u542f\u52a8\u5931\u8d25\uff08\u5ef6\u8fdf\u542f\u52a8\uff09", e);
            onPlayerStateChanged("rtmp_player_2", PlaybackStatus.PlayerState.ERROR);
        }
    }

    /**
     * Start RTMP player
     */
    public final int startRtmpPlayer(Map data) {
        int result = joinSingleRtc(data);
        if (result != 0) {
            return result;
        }

        // Start RTMP playback with first player
        String url = (String) data.get("");
        if (url == null || url.isEmpty()) {
            url = (String) data.get("url");
            if (url != null && !url.isEmpty()) {
                Logger.info("");
            }
        }

        if (url != null && mainPlayer != null) {
            try {
                RtmpPlayer radtmpPlayerInstance = (RtmpPlayer) this.mainPlayer;

                PlayerVideoView videoView = currentVideoView;
                if (videoView != null && videoView.getFirstView() != null) {
                    radtmpPlayerInstance.setVideoOutput(videoView.getFirstView());
                    Logger.info("");
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }

                radtmpPlayerInstance.play(url);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.PlayerState.PLAYING);
                Logger.info("");
            } catch (Exception e) {
                Logger.error("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.PlayerState.ERROR);
            }
        }

        return 0;
    }

    /**
     * Release all resources
     */
    public void release() {
        Logger.info(NPStringFog.decode(""));
        
        synchronized (lock) {
            if (active) {
                Logger.info(NPStringFog.decode("") + errorMessage);
                resetSession();
            }
        }
        
        removePendingTasks();
        
        FirstFrameManager firstFrameManager = FirstFrameManager.getInstance();
        if (firstFrameManager != null) {
            firstFrameManager.setAnimating(false);
            Logger.info(NPStringFog.decode(""));
        }
        
        try {
            currentVideoView = null;
            stopPlaying();
            if (channelManager != null) {
                channelManager.release();
            }
            if (effectManager != null) {
                effectManager.release();
            }
            rtcPlayer = null;
            mainPlayer = null;
            player2 = null;
            cache.clear();
            playerStates.clear();
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error("Exception disposing PlayerManager", e);
        }
        initialized.set(false);
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * Surface available callback - execute delayed channel join if needed
     */
    public final void onSurfaceAvailable(TextureView surface) {
        if (surface.isAvailable() && pendingJoin != null) {
            Logger.info("\ud83d\udd25 Surface\u5df2\u51c6\u5907\u597d\uff0c\u6267\u884c\u5ef6\u8fdf\u7684\u9891\u9053\u52a0\u5165");
            PendingJoin join = pendingJoin;
            pendingJoin = null;

            ChannelManager cm = getChannelManager();
            if (cm != null) {
                int result = cm.joinChannel(join.channelId, join.token, join.uid, join.role);
                if (result == 0) {
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                    Logger.info("\ud83d\udd25 Surface\u51c6\u5907\u540e\u9891\u9053\u52a0\u5165\u6210\u529f: " + join.channelId);
                } else if (result == -17) {
                    // Handle already joined case as success
                    Logger.warn(NPStringFog.decode(""));
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                } else {
                    Logger.error("\ud83d\udd25 Surface\u51c6\u5907\u540e\u9891\u9053\u52a0\u5165\u5931\u8d25: " + result);
                }
            }
        } else if (!surface.isAvailable()) {
            Logger.warn("\ud83d\udd25 Surface\u4ecd\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85\u81ea\u7136\u56de\u8c03");
        }
    }

}
