package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import c0.Logger;
import com.tencent.rtmp.ui.TXCloudVideoView;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.Map;
import java.util.Set;

import obfuse.NPStringFog;

import z.ChannelSession;
import z.PlaybackStatus;

/**
 * Player lifecycle management with view binding and secondary channel support
 * Handles different play modes and coordinates view assignments
 */
public class PlayerManager extends BaseManager {

    public app.video.VideoViewManager videoViewManager;
    public PendingJoin pendingJoin;

    // Channel management - delegate channel operations here
    public ChannelManager channelManager;
    public EventCenter config;
    public Context context;

    // Player instances for different play modes
    public Object mainPlayer;
    public Object player2;

    // View coordination
    public PlayerVideoView currentVideoView;

    public long lastActionTime = 0L;
    public int pendingPlayMode = -1;
    public int targetUid = 0;               // Target UID for single RTC playback
    public int dstTargetRemoteUid = 0;      // Target UID on the secondary (destination) channel
    public volatile boolean active = false; // Flag for active playback session

    public volatile int errorCode = -1;
    public volatile long bufferedMs = 0L;
    public volatile String errorMessage = null;

    public volatile long durationMs = 0L;
    public boolean flag = false;
    public volatile boolean paused = false;
    public volatile int bufferingState = 0;

    public int playMode = 0;

    // ===== Pending Join Helper =====
    public static class PendingJoin {
        public final String channelId;
        public final String token;
        public final int uid;
        public final ChannelSession.ClientRole role;

        public PendingJoin(String c, String t, int u, ChannelSession.ClientRole r) {
            channelId = c;
            token = t;
            uid = u;
            role = r;
        }
    }

    public final int startMixedPlayback(Map params) {
        Logger.info("");

        // Stop any existing RTMP player first
        if (mainPlayer != null && mainPlayer instanceof a0.RtmpPlayer) {
            Logger.info("");
            ((a0.RtmpPlayer) mainPlayer).stopPlay();
            ((a0.RtmpPlayer) mainPlayer).setPlayerView(null);
        }

        boolean rtmpSuccess = false;
        boolean rtcSuccess = false;

        String rtmpUrl = (String) params.get("");
        if (rtmpUrl == null || rtmpUrl.isEmpty()) {
            // Fall back to the older "url" key
            rtmpUrl = (String) params.get("url");
            if (rtmpUrl != null && !rtmpUrl.isEmpty()) {
                Logger.info("");
            }
        } else {
            Logger.info("");
        }
        // Secondary RTC channel parameters
        String dualChannelId = (String) params.get("dstChannelId");
        String dualToken = (String) params.get("dstToken");
        Integer dualUid = (Integer) params.get("uid");
        Integer subscribeUid = (Integer) params.get("dstTargetUid");
        String dualRole = (String) params.get("dstRole");

        Logger.info("");
        Logger.info("" + (rtmpUrl != null ? rtmpUrl : "\u274cnull"));
        Logger.info(("") + dualChannelId + ", Token: " +
                (dualToken != null ? "" : "null") +
                ", UID: " + dualUid + NPStringFog.decode("") + subscribeUid);

        // Start the RTMP player
        if (rtmpUrl != null && mainPlayer != null) {
            try {
                a0.RtmpPlayer rtmpPlayer = (a0.RtmpPlayer) mainPlayer;
                TXCloudVideoView mainView = null;

                if (currentVideoView != null) {
                    mainView = currentVideoView.getMainVideoView();
                    if (mainView != null) {
                        Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4ececurrentVideoView\u83b7\u53d6\u6210\u529f");
                    }
                }

                // Fall back to the main slot of the VideoViewManager
                if (mainView == null) {
                    Logger.warn("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1acurrentVideoView.getRtmpCloudView()\u4e3anull\uff0c\u5c1d\u8bd5\u4eceVideoViewManager\u83b7\u53d6");
                    VideoViewManager mainDisplayManager = VideoViewManager.getInstance(context);
                    if (mainDisplayManager != null) {
                        VideoViewSlot mainSlot = mainDisplayManager.getMainSlot();
                        if (mainSlot != null) {
                            mainView = mainSlot.getCloudView();
                            if (mainView != null) {
                                Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4eceVideoViewManager\u4e3b\u69fd\u4f4d\u83b7\u53d6\u6210\u529f");
                            }
                        }
                    }
                }

                // The view tree may not be attached yet: wait briefly and retry once
                if (mainView == null) {
                    Logger.warn("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4e3b\u69fd\u4f4d\u4e5f\u4e3anull\uff0c\u7b49\u5f8550ms\u540e\u91cd\u8bd5...");
                    try {
                        Thread.sleep(50L);
                        if (currentVideoView != null) {
                            mainView = currentVideoView.getMainVideoView();
                            if (mainView != null) {
                                Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u5ef6\u8fdf\u540e\u4ececurrentVideoView\u83b7\u53d6\u6210\u529f");
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                if (mainView != null) {
                    // Bind main TXCloudVideoView to RTMP player
                    rtmpPlayer.setPlayerView(mainView);
                    Logger.info("");
                } else {
                    Logger.error("");
                    Logger.error("\ud83d\udd25 \u8fd9\u5c06\u5bfc\u81f4\u753b\u9762\u65e0\u6cd5\u663e\u793a\uff0c\u9700\u8981\u68c0\u67e5\u89c6\u56fe\u521d\u59cb\u5316\u65f6\u5e8f");
                }

                rtmpPlayer.startPlay(rtmpUrl);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.PLAYING);

                rtmpSuccess = true;
                Logger.info("");

            } catch (Exception e) {
                Logger.error("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("" + (rtmpUrl != null) +
                    ", Player: " + (mainPlayer != null));
        }

        // Join the secondary RTC channel right away if its parameters are present
        if (dualChannelId != null && dualToken != null && dualUid != null) {
            try {
                this.dstTargetRemoteUid = (subscribeUid != null) ? subscribeUid : 0;
                ChannelSession.ClientRole role = parseRole(dualRole, "audience");
                Logger.info("" + role);

                int ret = channelManager.joinSecondaryChannel(dualChannelId, dualToken, dualUid, role);
                if (ret == 0) {
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
                    rtcSuccess = true;
                    Logger.info("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u6210\u529f");
                } else if (ret == -17) {
                    // -17 is treated as already connected
                    Logger.warn(NPStringFog.decode(""));
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
                    rtcSuccess = true;
                    Logger.info("\ud83d\udd25 -17\u9519\u8bef\u4f46\u89c6\u4e3aRTC\u526f\u9891\u9053\u5df2\u8fde\u63a5");
                } else {
                    Logger.error("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u5931\u8d25: " + ret);
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.ERROR);
                }
            } catch (Exception e) {
                Logger.error("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u5f02\u5e38", e);
                onPlayerStateChanged("rtc_player", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("\ud83d\udd25 RTC\u9891\u9053\u8df3\u8fc7 - \u53c2\u6570\u4e0d\u5b8c\u6574");
            Logger.warn("" +
                    dualChannelId + ", token=" + (dualToken != null ? "" : "null") +
                    ", uid=" + dualUid);

            Logger.warn("\ud83d\udd25 \u539f\u56e0\u5206\u6790: Flutter\u5c42\u526f\u9891\u9053\u53c2\u6570\u53ef\u80fd\u8fd8\u6ca1\u4f20\u9012\u5230Native\u5c42");
            Logger.warn("\ud83d\udd25 \u89e3\u51b3\u65b9\u6848: \u540e\u7eedupdateSecondaryChannel\u8c03\u7528\u5c06\u8865\u5145\u526f\u9891\u9053\u53c2\u6570");

            if (playMode == 6) {
                Logger.info("\ud83d\udd25 \u5df2\u6807\u8bb0\u4e3aRTMP+RTC\u6a21\u5f0f\uff0c\u7b49\u5f85\u526f\u9891\u9053\u53c2\u6570\u901a\u8fc7updateSecondaryChannel\u8865\u5145");
            }
        }

        if (rtmpSuccess || rtcSuccess) {
            Logger.info("" + rtmpSuccess + "" + rtcSuccess);

            return 0;
        } else {
            Logger.error("");
            return 1;
        }
    }

    /**
     * Ends the current playback session, logging its duration if one was active.
     */
    public final void resetSession() {
        if (active) {
            long endTime = System.currentTimeMillis();
            long sessionDuration = endTime - bufferedMs;
            Logger.info(NPStringFog.decode("")
                    + errorCode + NPStringFog.decode("") + sessionDuration +
                    NPStringFog.decode("") + errorMessage + NPStringFog.decode("") + endTime);
        } else {
            Logger.debug(NPStringFog.decode(""));
        }

        active = false;
        errorCode = -1;
        bufferedMs = 0L;
        errorMessage = null;
    }

    public final void relayoutSurface(TextureView textureView) {
        Logger.info("\ud83d\udd25 \u4e3b\u52a8\u89e6\u53d1TextureView\u91cd\u65b0\u5e03\u5c40");
        textureView.requestLayout();
        textureView.postDelayed(() -> {
            onSurfaceAvailable(textureView);
        }, 50L);
    }

    public final int startDualPlayers(Map params) {
        String rtmpUrl1 = (String) params.get("");
        String rtmpUrl2 = (String) params.get("");
        Logger.info("" + rtmpUrl1 + ", URL2: " + rtmpUrl2);

        Logger.info("");

        // Make sure the secondary CloudView exists before the second RTMP stream starts
        if (this.currentVideoView != null) {
            if (this.currentVideoView.getSubVideoView() == null) {
                Logger.warn(NPStringFog.decode(""));

                app.video.VideoViewManager videoViewMgr = app.video.VideoViewManager.getInstance();
                if (videoViewMgr != null) {
                    app.video.VideoViewSlot subSlot = videoViewMgr.getSubSlot();
                    if (subSlot != null) {
                        Logger.info("");
                        subSlot.setPlayMode(PlayMode.SINGLE_RTMP);
                        subSlot.setVisible(true);

                        TXCloudVideoView subView = this.currentVideoView.getSubVideoView();
                        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd0d \u5f3a\u5236\u521d\u59cb\u5316\u540eCloudView2: " +
                                (subView != null ? "" : ""));
                    } else {
                        Logger.error(NPStringFog.decode(""));
                    }
                }
            } else {
                Logger.info(NPStringFog.decode(""));
            }
        }

        // Detach both players from their views before rebinding
        if (mainPlayer != null && mainPlayer instanceof a0.RtmpPlayer) {
            Logger.info("");
            ((a0.RtmpPlayer) mainPlayer).stopPlay();
            ((a0.RtmpPlayer) mainPlayer).setPlayerView(null);
        }
        if (player2 != null && player2 instanceof a0.RtmpPlayer) {
            Logger.info("");
            ((a0.RtmpPlayer) player2).stopPlay();
            ((a0.RtmpPlayer) player2).setPlayerView(null);
        }

        boolean player1Success = false;
        boolean player2Success = false;

        // Start Player 1 (RTMP)
        if (rtmpUrl1 != null && mainPlayer != null) {
            try {
                a0.RtmpPlayer rtmpPlayer1 = (a0.RtmpPlayer) mainPlayer;

                if (currentVideoView != null && currentVideoView.getMainVideoView() != null) {
                    rtmpPlayer1.setPlayerView(currentVideoView.getMainVideoView());
                    Logger.info("\ud83d\udd25 \u64ad\u653e\u56681\u89c6\u9891\u8f93\u51fa\u7ed1\u5b9a\u6210\u529f");
                } else {
                    Logger.warn("" +
                            (currentVideoView != null) + ", CloudView1: " +
                            (currentVideoView != null && currentVideoView.getMainVideoView() != null));
                }

                rtmpPlayer1.startPlay(rtmpUrl1);

                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.PLAYING);

                player1Success = true;
                Logger.info("\ud83d\udd25 \u64ad\u653e\u56681\u542f\u52a8\u6210\u529f");
            } catch (Exception e) {
                Logger.error("\ud83d\udd25 \u64ad\u653e\u56681\u542f\u52a8\u5931\u8d25", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("" +
                    (rtmpUrl1 != null) + ", Player: " + (mainPlayer != null));
        }

        // Start Player 2 (RTMP) on the main thread after a short delay
        boolean[] secondStarted = {false};
        if (rtmpUrl2 != null && player2 != null) {
            Logger.info("");
            new Handler(Looper.getMainLooper()).postDelayed(() -> startSecondPlayer(rtmpUrl2, secondStarted), 100L);
            player2Success = true;
        } else {
            Logger.warn("" +
                    (rtmpUrl2 != null) + ", Player: " + (player2 != null));
        }

        if (!player1Success && !player2Success) {
            Logger.error("");
            return 1;
        }

        Logger.info("" +
                (player1Success ? "Player1 " : "") +
                (player2Success ? "Player2" : ""));
        return 0;
    }

    /**
     * Releases the view bindings held by the VideoViewManager.
     */
    public void releaseManager() {
        if (videoViewManager != null) {
            videoViewManager.ensureAllViewBindings();
        }
    }

    /**
     * Marks playback as paused, remembering the given reason.
     */
    public void markPending(int reason) {
        Logger.info(NPStringFog.decode("") + reason);
        paused = true;
        bufferingState = reason;
    }

    public final int joinSingleRtc(Map params) {
        Logger.info(NPStringFog.decode(""));
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            Logger.info("PKV2-I: [Native]   " + (String) entry.getKey() + ": " + entry.getValue() + NPStringFog.decode("") + (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
        }

        String channelId = (String) params.get("channelId");
        String token = (String) params.get("token");
        Integer uid = (Integer) params.get("uid");
        Integer targetUidParam = (Integer) params.get("targetUid");
        String roleParam = (String) params.get("role");

        Logger.info(NPStringFog.decode(""));
        Logger.info("PKV2-I: [Native]   channelId: " + channelId);
        Logger.info("PKV2-I: [Native]   uid: " + uid);
        Logger.info("PKV2-I: [Native]   targetUid: " + targetUidParam);

        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing RTC parameters");
            return 2;
        }

        this.targetUid = (targetUidParam != null) ? targetUidParam : 0;
        Logger.info(NPStringFog.decode("")
                + this.targetUid);

        ChannelSession.ClientRole role = parseRole(roleParam, "audience");
        Logger.info("\ud83c\udfad Single RTC play role: " + role);

        ChannelManager channelMgr = getChannelManager();
        if (channelMgr == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }

        boolean isAlreadyJoined = channelMgr.isMainChannelReady();

        if (isAlreadyJoined && channelId.equals(channelMgr.getMainChannelName())) {
            Logger.warn("\ud83d\udd25 Already in the same channel: " + channelId + ", skipping join");
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);

            // Setup video output for existing channel if needed
            if (currentVideoView != null && targetUid != 0) {
                Logger.info("\ud83d\udd25 Setting up video output for existing channel");
                playCurrentSource();
            }
            return 0;
        }

        // If the TextureView surface is not ready yet, relayout it and keep the join for later
        if (currentVideoView != null && currentVideoView.getTextureView() != null) {
            TextureView textureView = currentVideoView.getTextureView();
            if (!textureView.isAvailable()) {
                Logger.warn("\ud83d\udd25 TextureView Surface\u672a\u51c6\u5907\u597d\uff0c\u5c1d\u8bd5\u4e3b\u52a8\u51c6\u5907");
                textureView.post(() -> relayoutSurface(textureView));
                pendingJoin = new PendingJoin(channelId, token, uid, role);
                return 0;
            }
        }

        int ret = channelMgr.joinMainChannel(channelId, token, uid, role);
        if (ret == 0) {
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
            if (isAlreadyJoined && currentVideoView != null && targetUid != 0) {
                Logger.info("\ud83d\udd25 Channel already joined, setting up video output immediately");
                playCurrentSource();
                return ret;
            }
        } else if (ret == -17) {
            // Treated as already connected
            Logger.warn("\u26a0\ufe0f \u5355RTC\u9891\u9053\u52a0\u5165\u88ab\u62d2\u7edd(-17)\uff0c\u53ef\u80fd\u5df2\u7ecf\u8fde\u63a5");
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
            if (currentVideoView != null && targetUid != 0) {
                Logger.info("");
                playCurrentSource();
            }
        }
        return ret;
    }
}
