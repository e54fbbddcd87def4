package app.player;

import android.view.View;

import app.logging.Logger;
import app.stream.RtmpPlayer;
import app.video.PlayerVideoView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

public class PlayerManager extends BasePlayer {
    public volatile long roomSwitchTime = 0L;
    public volatile long bufferedMs = 0L; // 切换保护开始时间戳
    public volatile long durationMs = 0L;
    public long lastActionTime = 0L;

    // 切换保护状态
    public volatile boolean active = false; // 保护是否激活
    public volatile int errorCode = -1; // 错误码
    public volatile String errorMessage = null;
    public final Object lock = new Object(); // 保护状态的同步锁

    public int dstTargetRemoteUid = 0;

    public volatile boolean playerReady = false;
    public Double h265;
    public Double rtmp;
    public Double rtc;

    public final Map cacheManager = new ConcurrentHashMap<>();

    public int targetUid = 0;

    public volatile int cleanupState = 0;

    public int playMode = 0;
    public Object mainPlayer; // 主播放器 (RTC 或 RTMP)

    public Object player2; // 辅助播放器


    public EventCenter eventCenter;





    /**
     * 判断从 fromMode 切换到 toMode 时是否需要先清理播放器，返回 true 表示需要清理
     */
    public final boolean canSwitchMode(int fromMode, int toMode) {
        if (toMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // NONE → PK智能升级，不需要清理
        if (fromMode == 0 && (isPkMode2(toMode))) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 0->PK智能升级：初始化到PK模式，不需要清理");
            return false;
        }

        if (fromMode == 2 && toMode == 6) {
            Logger.info("");
            return false;
        }

        // 2 → 5 智能升级：保持主频道RTMP，添加副频道RTMP
        if (fromMode == 2 && toMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 2->5智能升级：保持主频道RTMP，添加副频道RTMP");
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 6 && toMode == 2) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 5 && toMode == 2) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 1 && toMode == 3) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 1 && toMode == 4) {
            Logger.info("");
            return false;
        }

        if (fromMode == 3 && toMode == 1) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 3 && toMode == 4) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 3) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 5) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 6 && toMode == 5) {
            Logger.warn(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 5 && toMode == 6) {
            Logger.warn(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 1) {
            Logger.info("");
            return false;
        }

        // 离开私聊模式需要清理
        if (fromMode == 7 && toMode != 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        if (fromMode == 8 && toMode == 7) {
            Logger.info("");
            return false;
        }

        if (fromMode == 0 && toMode == 7) {
            Logger.info("");
            return false;
        }

        // 进入私聊模式需要清理
        if (fromMode != 7 && toMode == 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // NONE模式特殊处理
        if (fromMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return false;
        }

        // 目标模式为NONE时需要清理
        if (toMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // 相同模式不需要清理
        if (fromMode == toMode) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return false;
        }

        Logger.warn("PKV2-W: [PlayerManager] " + fromMode + "" + toMode
                + NPStringFog.decode(""));
        return false;
    }

    /**
     * 清理副频道和辅助播放器，保持主频道连接
     */
    public final void clearSideChannel() {
        Logger.info("🧹 仅清理副频道，保持主频道不变");

        // 1. 清理ChannelManager的副频道
        ChannelManager channelManager = ChannelManager.getInstance();
        if (isSecondaryChannelJoined()) {
            Logger.info("");
            channelManager.leaveSecondaryChannel();
        }

        // 2. 清理RTMP副播放器
        if (this.player2 != null && this.player2 instanceof RtmpPlayer) {
            Logger.info("");
            RtmpPlayer rtmpPlayer = (RtmpPlayer) this.player2;
            rtmpPlayer.release();
        }

        Logger.info("🧹 副频道清理完成");
    }

    /**
     * 判断两个模式是否都是PK相关模式
     */
    public final boolean isValidPair(int fromMode, int toMode) {
        return isPkMode(fromMode) && isPkMode(toMode);
    }

    /**
     * 开启切换保护模式
     * 通用方法，支持不同错误码的保护
     *
     * @param code 错误码或保护类型标识
     */
    public void beginSwitch(int code) {
        synchronized (lock) {
            // 如果已经处于保护状态，先清理旧状态
            if (active) {
                long oldDuration = System.currentTimeMillis() - bufferedMs;
                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode("") + errorCode + NPStringFog.decode("") + oldDuration
                        + NPStringFog.decode("") + errorMessage);

                // 强制重置旧状态
                resetSession();
            }

            long now = System.currentTimeMillis();
            errorMessage = "" + code + "" + now;

            active = true;
            errorCode = code;
            bufferedMs = now;

            Logger.info(NPStringFog.decode("") + code + NPStringFog.decode("") + "" + NPStringFog.decode("")
                    + errorMessage + NPStringFog.decode("") + bufferedMs);
        }
    }

    public void resetCachedState() {
        Logger.info(NPStringFog.decode(""));
        h265 = null;
        rtmp = null;
        rtc = null;
    }

    /**
     * 通知视图绑定完成，附带视图尺寸和位置
     */
    public final void reportViewBinding(PlayerVideoView videoView) {
        final java.util.Map<String, Object> bindingInfo = new java.util.HashMap<>();
        if (videoView != null) {
            View v = videoView.getView();
            if (v != null) {
                bindingInfo.put("width", v.getWidth());
                bindingInfo.put("height", v.getHeight());
                bindingInfo.put("", v.getX());
                bindingInfo.put("", v.getY());
            }
        }

        // 按播放模式确定视图类型
        String viewType = "unknown";
        switch (this.playMode) {
            case 2:
                viewType = "main";
                break;
            case 4:
            case 5:
            case 6:
            case 3:
                viewType = "both";
                break;
            case 1:
            case 8:
                viewType = "main";
                break;
        }

        Logger.info("PKV2-I: [PlayerManager] 🎯 发送视图绑定完成事件 - playMode: " + playMode + ", viewType: " + viewType);

        EventCenter viewManager = EventCenter.getInstance();
        if (viewManager != null) {
            viewManager.notifyViewBound(playMode, viewType, bindingInfo);
        }
    }

    /**
     * 开始播放
     */
    public int startPlay(final Map params) {
        if (!isInitialized()) {
            Logger.error("PlayerManager not initialized");
            return 3; // Not initialized
        }

        // 优先使用前端传递的playMode
        int modeToUse = playMode; // 默认使用当前值

        if (params != null && params.containsKey("playMode")) {
            Object modeObj = params.get("playMode");
            if (modeObj instanceof Integer) {
                int paramsPlayMode = (Integer) modeObj;
                int currentPlayMode = playMode;
                if (paramsPlayMode != currentPlayMode) {
                    // 当前为PK模式而请求单频道模式时，主播放器已在播放则直接返回成功
                    if (isPkMode2(currentPlayMode) && (paramsPlayMode == 1 || paramsPlayMode == 2)) {
                        int checkMode = playMode;
                        boolean isAlreadyPlaying;

                        if (checkMode != 5 && checkMode != 6) {
                            if (checkMode == 3 || checkMode == 4) {
                                // 检查主频道RTC播放器
                                ChannelManager channelManager = getChannelManager();
                                isAlreadyPlaying = channelManager != null && channelManager.isMainChannelReady();
                                Logger.info("🔍 主频道RTC播放器检查 - 频道已加入: " + isAlreadyPlaying);
                            } else {
                                isAlreadyPlaying = false;
                            }
                        } else {
                            // 检查RTMP主播放器
                            Object player = this.mainPlayer;
                            if (player != null && player instanceof RtmpPlayer) {
                                isAlreadyPlaying = ((RtmpPlayer) player).isPlaying();
                                Logger.info("" + isAlreadyPlaying);
                            } else {
                                Logger.info("");
                                isAlreadyPlaying = false;
                            }
                        }

                        if (isAlreadyPlaying) {
                            Logger.warn("" + playMode + NPStringFog.decode("") + paramsPlayMode
                                    + NPStringFog.decode(""));
                            Logger.info("🔥 智能升级场景检测：主频道已在播放，直接返回成功，不重新启动播放器");
                            return 0; // 直接返回成功，不重新启动播放器
                        }
                        Logger.warn("🔥 检测到PK模式但主频道播放器未播放，这是首次启动，允许启动主频道播放器");
                        Logger.info("" + playMode + NPStringFog.decode("") + paramsPlayMode
                                + NPStringFog.decode(""));
                        playMode = paramsPlayMode;
                        modeToUse = paramsPlayMode; // 使用新模式启动播放器
                    } else if (playMode != 0 && paramsPlayMode == 0) {
                        // currentPlayMode已经有值，但paramsPlayMode是NONE，说明是过时的请求
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + playMode + ", paramsPlayMode=" + paramsPlayMode + "，paramsPlayMode=NONE可能是过时请求，使用currentPlayMode");
                        modeToUse = playMode;
                    } else {
                        // 前端提供了不同的模式，使用前端的值
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + playMode + ", paramsPlayMode=" + paramsPlayMode + "，使用params中的值");
                        playMode = paramsPlayMode;  // 更新为前端传递的值
                        modeToUse = paramsPlayMode;
                    }
                }
            }
        }

        Logger.info("Starting play with mode: " + modeToUse + " (current: " + playMode + "");

        // 触发播放请求事件
        EventCenter center = eventCenter;
        if (center != null && center.getPlayListener() != null) {
            eventCenter.getPlayListener().onPlayRequested();
        }

        try {
            switch (modeToUse) {
                case 1:
                    return joinSingleRtc(params);

                case 2:
                    return startRtmpPlayback(params);

                case 3:
                    return joinChannels(params);

                case 4:
                    return startRtmpPlayer(params);

                case 5:
                    return startDualPlayers(params);

                case 6:
                    return startMixedPlayback(params);

                case 7:
                    return playPrivateChat(params);

                case 8:
                    Logger.info(NPStringFog.decode(""));
                    return 0;

                case 0:
                    Logger.error(NPStringFog.decode(""));
                    Logger.error(NPStringFog.decode(""));
                    break;

                default:
                    Logger.error("Invalid play mode: " + playMode);
                    return 2; // Invalid mode
            }
        } catch (Exception e) {
            Logger.exception("Exception starting play", e);
            return 1; // Failed
        }
        return 1; // Failed
    }

    public void clearProtection(String reason) {
        Logger.warn("" + reason);
        synchronized (lock) {
            resetSession();
            lastActionTime = 0L;
            Logger.info("PKV2-FIX: [PlayerManager] 🔓 保护状态已清除");
        }
    }

    public final void reportTimeDelta(int expectedCount) {
        int leakedCount = countOpenFileDescriptors();
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + leakedCount + NPStringFog.decode("") + (expectedCount - leakedCount) + "");
    }



    /**
     * 启动私聊播放
     */
    public final int playPrivateChat(final Map params) {
        Logger.info("🔥 开始私聊播放");

        PrivateChatController controller = PrivateChatController.getInstance();
        if (controller == null) {
            Logger.error("");
            return 3; // Error: Controller not initialized
        }

        // 委托给独立的私聊控制器
        return controller.startPrivateChat(params);
    }

    /**
     * 清除目标用户ID
     */
    public void clearTargetUids() {
        Logger.info("PKV2-I: [PlayerManager] 🧹 清除所有目标 UID");
        this.dstTargetRemoteUid = 0;
        this.targetUid = 0;
        this.cleanupState = 0; // 重置清理状态
    }
}
