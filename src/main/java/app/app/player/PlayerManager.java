package app.player;

import util.Logger;

import app.video.PlayerVideoView;
import java.util.HashMap;
import java.util.Map;

import obfuse.NPStringFog;

/**
 * 播放器管理器 - 负责播放器控制、视频渲染和播放模式切换
 */
public class PlayerManager extends BaseManager {

    public long lastActionTime = 0;
    public int pendingPlayMode = -1;
    // 目标UID（用于设置远程视频渲染）
    public int targetUid = 0;

    public int dstTargetRemoteUid = 0;

    // 辅频道加入标志
    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile long joinStartTime = 0; // 加入开始时间戳
    public volatile String roomId = null; // 房间ID
    public android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public volatile long roomSwitchTime = 0L;
    public volatile String switchRoomId = null;
    public volatile long switchRequestTime = 0L;

    public volatile boolean isPaused = false;
    public volatile int bufferingState = 0;

    /**
     * 重置辅频道加入标志
     */
    public void resetJoiningSecondaryChannelFlag() {
        isJoiningSecondaryChannel = false;
        joinStartTime = 0;
        roomId = null;
        Logger.info("🔓 resetJoiningSecondaryChannelFlag: isJoiningSecondaryChannel = false (含时间戳)");
    }

    /**
     * 获取目标UID（用于设置远程视频渲染）
     * @return 目标UID
     */
    public int getTargetUid() {
        return targetUid;
    }

    /**
     * 重置主频道远程视频设置状态
     */
    public void resetRemoteVideoState() {
        Logger.info("PKV2-I: [Native] 🔄 重置主频道远程视频设置状态");
        isPaused = false;
        bufferingState = 0;
    }

    public final Map<String, Boolean> playerStates = new java.util.concurrent.ConcurrentHashMap<>();
    public EventCenter config;
    public app.video.VideoViewManager videoViewManager;

    public int playMode = 0;
    public Object rtcPlayer;
    public Object mainPlayer;
    public Object player2;

    // 当前视频视图
    public app.video.PlayerVideoView currentVideoView;

    /**
     * 获取视频视图管理器
     */
    public app.video.VideoViewManager getPlayerView() {
        return videoViewManager;
    }

    public void resetPlaybackState() {
        Logger.info("Resetting playback state");

        playerStates.clear();
        playMode = 0;

        if (config != null) {
            // 通知主流媒体管理器清理资源
            config.getMediaManager().reset();
            config.getMediaManager().setMuted(false);
            Logger.info(NPStringFog.decode(""));
        }

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("type", "playback_reset");
        if (config != null) {
            config.sendEvent("player_event", eventData);
        }

        Logger.info("Playback state reset completed");
    }

    /**
     * 处理播放模式切换
     */
    public final void onModeTransition(int oldMode, int newMode) {
        // 相同模式时不做任何操作
        if (oldMode == newMode) {
            Logger.info(NPStringFog.decode("") + oldMode + "" + newMode + "，无需任何操作");
            return;
        }

        if (oldMode == 7 && newMode != 7) {
            // 离开私聊模式，清理资源
            Logger.debug(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            clearMute();
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.cleanupOnChannelSwitch();
            }
            return;
        }

        if (oldMode == 0 && isSmartDowngrade2(newMode)) {
            String msg = "";
            Logger.info(msg);
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 0→单播：直接设置模式和布局，无需清理
        if (oldMode == 0 && isPkMode(newMode)) {
            String msg = "🎯 智能升级 0->单播: 初始化到单播模式，直接设置模式和布局，无需清理";
            Logger.info(msg);

            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 2→6
        if (oldMode == 2 && newMode == 6) {
            String msg = "";
            Logger.info(msg);
            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 2→5：主播放器在运行时才切换，并按需启动副播放器
        if (oldMode == 2 && newMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 智能升级 2->5: SINGLE_RTMP → RTMP+RTMP");
            Object mainPlayer = this.mainPlayer;
            boolean isRunning;
            if (mainPlayer != null && mainPlayer instanceof rtmp.RtmpPlayer) {
                isRunning = ((rtmp.RtmpPlayer) mainPlayer).isRunning();
            } else {
                isRunning = false;
            }
            Logger.info(NPStringFog.decode("") + (this.mainPlayer != null)
                    + NPStringFog.decode("") + isRunning);
            if (isRunning) {
                Logger.info(NPStringFog.decode(""));
                if (player2 == null) {
                    Logger.info("");
                    startSecondaryPlayer(2);
                } else {
                    Logger.info(NPStringFog.decode(""));
                }
                pendingPlayMode = -1;
                notifyPlayModeChanged(oldMode, newMode);
                return;
            }
            Logger.warn(NPStringFog.decode(""));
            pendingPlayMode = -1;
            return;
        }

        // 6→2：离开副频道
        if (oldMode == 6 && newMode == 2) {
            String msg = "";
            Logger.info(msg);
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 1→3：主频道保持连接
        if (oldMode == 1 && newMode == 3) {
            Logger.info("🎯 智能升级 1->3: 主频道保持连接，等待副频道参数");
            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        }

        // 1→4：延迟150ms后在主线程设置远程视频
        if (oldMode == 1 && newMode == 4) {
            Logger.info("");
            Logger.info(NPStringFog.decode(""));

            final PlayerVideoView playerView = currentVideoView;
            if (null != playerView) {
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info(NPStringFog.decode(""));
                            int actualTargetUid = getTargetUid();

                            android.view.TextureView targetView = playerView.getTextureView();
                            if (targetView == null) {
                                Logger.warn(NPStringFog.decode(""));
                                return;
                            }
                            if (!targetView.isAvailable()) {
                                Logger.warn(NPStringFog.decode(""));
                                return;
                            }

                            if (actualTargetUid > 0) {
                                ChannelManager channelManager = ChannelManager.getInstance();
                                if (channelManager == null) {
                                    Logger.warn(NPStringFog.decode(""));
                                    return;
                                }

                                Logger.info(NPStringFog.decode(""));
                                Logger.info("PKV2-FIX:   - targetUid: " + actualTargetUid);
                                Logger.info("PKV2-FIX:   - TextureView hash: " + Integer.toHexString(targetView.hashCode()));

                                channelManager.setupRemoteVideo(targetView, true, actualTargetUid);

                                Logger.info(NPStringFog.decode(""));
                            } else {
                                Logger.warn(NPStringFog.decode("") + actualTargetUid);
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode(""), e);
                        }
                    }
                }, 150L);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        }

        // 3→1：只离开副频道
        if (oldMode == 3 && newMode == 1) {
            Logger.info("🎯 智能降级 3->1: 只离开副频道");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 3→4：离开副频道
        if (oldMode == 3 && newMode == 4) {
            Logger.info("");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 4→3：停止播放器
        if (oldMode == 4 && newMode == 3) {
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        // 4→5：离开副频道并清除保护标记
        if (oldMode == 4 && newMode == 5) {
            Logger.info("");
            Logger.info(NPStringFog.decode(""));
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            Logger.info(NPStringFog.decode(""));
            pendingPlayMode = -1;
            Logger.info(NPStringFog.decode(""));
            return;
        }

        // 6→5：离开副频道
        if (oldMode == 6 && newMode == 5) {
            Logger.info("");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 5→6：停止播放器
        if (oldMode == 5 && newMode == 6) {
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        // 5→2：停止播放器，主播放器已停止时用保存的URL重新启动
        if (oldMode == 5 && newMode == 2) {
            Logger.info("");

            stopPlayersWithMode(false, true);

            Object mainPlayer = this.mainPlayer;
            if (mainPlayer != null && mainPlayer instanceof rtmp.RtmpPlayer) {
                rtmp.RtmpPlayer player = (rtmp.RtmpPlayer) mainPlayer;
                boolean isRunning = player.isRunning();

                if (isRunning) {
                    Logger.info("🎯 [智能降级] 主播放器正常运行中，无需重启 - 实现无缝切换");
                    return;
                }

                Logger.info("🔥 [智能降级] 检测到主播放器已停止（可能因网络错误），立即重新启动");

                String url = player.getUrl();

                if (url != null && !url.isEmpty()) {
                    Logger.info("🔥 [智能降级] 使用保存的URL重新启动主播放器: " + url);
                    player.start(url);
                } else {
                    Logger.warn("🔥 [智能降级] 主播放器URL为空，无法重启，等待Flutter层调用");
                }
            }

            return;
        }

        // 4→1：停止播放器
        if (oldMode == 4 && newMode == 1) {
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        if (matchesDualMode(oldMode, newMode)) {
            String msg = "" + oldMode + "" + newMode + "";
            Logger.info(msg);
            return;
        }

        if (isNoCleanupTransition(oldMode, newMode)) {
            String msg = "" + oldMode + "" + newMode + "";
            Logger.info(msg);
            return;
        }

        // 只清理副频道资源，主频道保持
        if (isSmartDowngrade(oldMode, newMode)) {
            String msg = "" + oldMode + "" + newMode + "，仅清理副频道";
            Logger.info(msg);

            clearSideChannel();
            return;
        }

        // 0→7 初始化到私聊模式
        if (oldMode == 0 && newMode == 7) {
            Logger.info("🎯 初始化到私聊模式 0->7，无需清理，直接启动");
            return;
        }

        // 0→8 初始化到本地预览模式
        if (oldMode == 0 && newMode == 8) {
            Logger.info("🎯 初始化到本地预览模式 0->8，无需清理，直接启动");
            return;
        }

        // 预览模式升级无需清理，保持本地视频设置
        if (oldMode == 8 && newMode == 7) {
            Logger.info("🎯 预览模式升级到私聊 8->7，无需清理，保持本地视频设置");
            return;
        }

        if (oldMode == 8 && newMode == 1) {
            Logger.info("🎯 预览模式升级到单RTC 8->1，无需清理，保持本地视频设置");
            return;
        }

        // 7→8：只离开RTC频道，不清理本地视频设置
        if (oldMode == 7 && newMode == 8) {
            Logger.warn("");
            Logger.info("🎯 处理异常7->8转换：离开RTC频道但保持本地视频设置");

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveMainChannel();
                Logger.info("🎯 已离开RTC频道，本地预览继续");
            }
            return;
        }

        // 其他模式的完整异步清理
        Logger.info("🎯 执行完整异步清理: " + oldMode + "" + newMode);

        pendingPlayMode = -1;
        Logger.info("🔥 真正的房间切换清理，允许重置为0");

        cleanupForRoomSwitch(new CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
                Logger.info("🎯 完整异步清理完成");
            }
        });
    }

    /**
     * 异步清理回调接口
     */
    public interface CleanupCallback {
        void onCleanupCompleted();
    }
}
