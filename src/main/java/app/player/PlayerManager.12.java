package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import rtmp.RtmpPlayer;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obfuse.NPStringFog;

/**
 * Main player manager that handles different player modes and resource
 * lifecycle.
 */
public class PlayerManager extends BaseManager {

    public Context context;
    public ChannelManager channelManager;
    public EventCenter config;

    public volatile int cleanupState = 0;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public List<Runnable> pendingRunnables = new ArrayList<>();

    public int playMode = 0; // Default play mode

    // Players管理
    public Object mainPlayer;   // 主播放器
    public Object player2;      // 副播放器

    // Effect Manager
    public EffectManager effectManager;

    // Current focused video view
    public PlayerVideoView currentVideoView;

    // VideoViewManager管理视频槽位
    public VideoViewManager videoViewManager;
    public long lastActionTime = 0L;

    public int dstTargetRemoteUid = 0;
    public Double cachedPosition = null;
    public Double cachedOffset = null;
    public Double avgDelay = null;

    /**
     * 将当前视图的副频道视图重新绑定到副播放器
     *
     * @param restoreVisible 是否恢复副频道视图可见状态
     */
    public final void restoreSubVideoView(boolean restoreVisible) {
        try {
            PlayerVideoView videoView = this.currentVideoView;
            if (videoView == null || player2 == null) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }
            TXCloudVideoView view = videoView.getSubVideoView();
            if (view == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            ((RtmpPlayer) player2).setVideoView(view);
            Logger.info(NPStringFog.decode(""));
            if (restoreVisible) {
                Logger.info("PKV2-I: [Native] 📺 恢复副频道视图可见状态");
                return;
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }
    }

    public boolean isPlayReady() {

        switch (playMode) {
            case 3: // RTC + RTC
            case 6: // RTMP + RTC
                return channelManager != null && channelManager.isSecondaryChannelReady();
            case 4: // RTC + RTMP
            case 5: // RTMP + RTMP
                return player2 != null;
        }
        return false;
    }

    public int pauseAll() {
        Logger.info(NPStringFog.decode("") + playMode);
        try {
            if (mainPlayer instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) mainPlayer).pause(false);
            }
            if (player2 instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) player2).pause(false);
            }

            if (channelManager != null) {
                Logger.info(NPStringFog.decode(""));
                channelManager.muteAllRemoteAudio(false);
            }


            Logger.info(NPStringFog.decode("") + "");
            return 0;
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * Initialize the player manager with context and configuration
     */
    public int init(Context context, Map<String, Object> data) {

        if (!isAuthorized())
            return 4;

        this.context = context;

        // 立即创建VideoViewManager
        if (videoViewManager == null) {
            videoViewManager = VideoViewManager.getOrCreate(context);
            Logger.info(NPStringFog.decode(""));
        }

        try {
            // 1. initParams
            String appId = (String) data.get("appId");
            if (appId == null || appId.isEmpty()) {
                Logger.error("Missing RTC appId");
                return 2;
            }

            // 2. initEngine (ChannelManager only)
            channelManager = ChannelManager.getInstance();
            int result = channelManager.initEngine(context, appId);
            if (result != 0) {
                Logger.error("Failed to initialize ChannelManager: " + result);
                return result;
            }
            Logger.info(NPStringFog.decode(""));

            // 3. init EffectManager
            effectManager = EffectManager.getInstance();

            Logger.info(NPStringFog.decode("") + (effectManager != null));

            result = effectManager.init(context);
            Logger.info(NPStringFog.decode("") + result);

            if (result != 0) {
                Logger.warn("VAP-DEBUG: Failed to initialize EffectManager: " + result);
                // Don't return error here
            } else {
                Logger.info(NPStringFog.decode(""));
            }

            // 4. Prepare event center for callbacks
            config = EventCenter.getInstance();

            initContext(context);
        } catch (Exception e) {
            Logger.exception("Exception initializing PlayerManager", e);
            return 1;
        }

        playMode = 0;

        Logger.info("PlayerManager initialized without default play mode, waiting for explicit mode setting");

        return 0;
    }

    public final int applyPlayMode(int mode) {

        try {
            switch (mode) {
                case 0:
                    // 空模式，不需要任何初始化
                    Logger.debug("Setting play mode to NONE, no player initialization needed");
                    break;
                case 1:
                    Logger.debug("Initializing single RTC mode");
                    initRtcPlayer();
                    break;
                case 2:
                    Logger.debug("Initializing single RTMP mode");
                    initRtmpPlayer(1); // Main RTMP player
                    break;
                case 3:
                    Logger.debug("Initializing RTC + RTC mode");
                    initRtcPlayer(); // Main RTC player
                    break;
                case 4:
                    Logger.debug("Initializing RTC + RTMP mode");
                    initRtcPlayer();
                    initRtmpPlayer(1);
                    break;
                case 5:
                    Logger.debug("Initializing RTMP + RTMP mode");
                    initRtmpPlayer(1);
                    initRtmpPlayer(2);
                    break;
                case 6:
                    Logger.debug("Initializing RTMP + RTC mode");
                    initRtmpPlayer(1);
                    initRtcPlayer();
                    break;
                case 7:
                    Logger.debug("Initializing Private Chat mode");
                    initPrivateChat();
                    break;
                case 8:
                    Logger.debug(NPStringFog.decode(""));
                    break;
                default:
                    Logger.error("Invalid play mode: " + mode);
                    return 2;
            }

        } catch (Exception e) {
            Logger.exception("Exception initializing players for mode: " + mode, e);
            return 1;
        }

        return 0;
    }


    /**
     * Execute remote video setup with retry logic
     * 
     * @param remoteUid Remote user ID
     * @param retryCount Current retry count
     */
    public final void scheduleRetry(int remoteUid, int retryCount) {
        if (retryCount >= 5) {
            Logger.error("");
            return;
        }

        final int currentRetry = retryCount;
        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-check conditions
                    if (currentVideoView != null &&
                            currentVideoView.getMainTextureView() != null &&
                            currentVideoView.getMainTextureView().isAvailable()) {

                        ChannelManager player = channelManager;
                        if (player != null && player.isMainChannelReady()) {
                            // Retry setup
                            Logger.info(
                                "" + (currentRetry + 1) + "" + NPStringFog.decode("") +
                                    remoteUid);
                            player.setupRemoteVideo(currentVideoView.getMainTextureView(), true, remoteUid);
                            Logger.info("✅ 主频道远程视频重试设置成功");
                            pendingRunnables.remove(this);
                            return;
                        }
                    }

                    // 再次重试或放弃
                    Logger.warn(
                        "" + (currentRetry + 1) + "" + NPStringFog.decode(""));
                    scheduleRetry(remoteUid, currentRetry + 1);
                } catch (Exception e) {
                    Logger.exception(
                        "" + (currentRetry + 1) + "" + NPStringFog.decode(""), e);
                    scheduleRetry(remoteUid, currentRetry + 1);
                } finally {
                    pendingRunnables.remove(this);
                }
            }
        };

        pendingRunnables.add(retryTask);
        mainHandler.postDelayed(retryTask, 300L);
    }

    /**
     * Initialize and configure PrivateChatController for private chat mode
     */
    public final void initPrivateChat() {
        Logger.debug("Initializing private chat mode");

        initRtcPlayer();

        // 获取 PrivateChatController 单例实例并设置依赖项
        PrivateChatController privateChatController = PrivateChatController.getInstance();
        if (privateChatController != null) {
            // 设置 ChannelManager 实例和事件回调
            privateChatController.bindPlayer(getChannelManager(), config);
            Logger.debug("PrivateChatManager dependencies set");
            return;
        }
        Logger.error("Failed to get PrivateChatManager instance");
    }

    public synchronized void setPendingSeq(int seq) {

        Logger.info(NPStringFog.decode("") + dstTargetRemoteUid + "" + seq);
        dstTargetRemoteUid = seq;
    }

    /**
     * 网络恢复后尝试恢复播放器，并校正布局状态
     * 
     * @return 恢复的播放器数量
     */
    public int recoverAfterNetwork() {
        Logger.info("🌐 [网络恢复] ========== 开始 ==========");

        int recoveredCount = 0;

        try {
            // 1. 恢复主播放器 (rtmp_player_1)
            Logger.info("");
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                RtmpPlayer mainRtmpPlayer = (RtmpPlayer) mainPlayer;
                if (mainRtmpPlayer.resumeIfPaused()) {
                    recoveredCount++;
                    Logger.info("🌐 [网络恢复]   ✅ 主播放器(rtmp_player_1)已恢复");
                }
            }

            // 2. 恢复副播放器 (rtmp_player_2)
            if (player2 != null && player2 instanceof RtmpPlayer) {
                RtmpPlayer rtmp2 = (RtmpPlayer) player2;
                if (rtmp2.resumeIfPaused()) {
                    recoveredCount++;
                    Logger.info("");
                }
            }

            // 3. 检查并修复布局状态
            Logger.info("");
            int currentMode = getPlayState();
            boolean isPkMode = isPkMode2(currentMode);

            Logger
                    .info("🌐 [网络恢复]   - 当前PlayMode: " + currentMode +
                            "" + (isPkMode ? NPStringFog.decode("") : "") + "");
            Logger.info(
                            "" + recoveredCount);

            // 检查VideoViewManager状态
            VideoViewManager videoViewManager = VideoViewManager.getOrCreate(context);
            if (videoViewManager == null) {
                Logger.warn("🌐 [网络恢复] ⚠️ VideoViewManager为null，跳过布局检查");
                Logger.info("");
                return recoveredCount;
            }

            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();

            if (mainSlot == null) {
                Logger.warn("🌐 [网络恢复] ⚠️ mainSlot为null，跳过布局检查");
                Logger.info("🌐 [网络恢复] ========== 结束（无主槽位） ==========");
                return recoveredCount;
            }

            VideoViewSlot.LayoutMode mainLayout = mainSlot.getLayoutMode();
            VideoViewSlot.LayoutMode subLayout = subSlot != null ? subSlot.getLayoutMode() : null;

            Logger.info("" + mainLayout);
            if (subSlot != null) {
                Logger.info("" + subLayout);
            }

            // ✅ 检查布局状态是否与playMode一致
            boolean needLayoutFix = false;
            String fixReason = "";

            if (!isPkMode) {
                // 非PK模式（单播放模式）：mainSlot应该是FULL_SCREEN
                if (mainLayout == VideoViewSlot.LayoutMode.LEFT_HALF) {
                    needLayoutFix = true;
                    fixReason = "单播模式但mainSlot是LEFT_HALF，应为FULL_SCREEN";
                    Logger.warn("🌐 [网络恢复] ⚠️⚠️⚠️ 检测到严重的布局不一致！");
                    Logger
                            .warn("" + currentMode
                                    + NPStringFog.decode(""));
                    Logger.warn("" + mainLayout
                            + NPStringFog.decode(""));
                    Logger.warn("");

                    // 同时检查是否有不应该存在的副频道
                    if (player2 != null) {
                        Logger.warn("🌐 [网络恢复] 🧹 单播模式不应有副频道，强制停止");
                        try {
                            if (player2 instanceof RtmpPlayer) {
                                RtmpPlayer rtmp2 = (RtmpPlayer) player2;
                                rtmp2.stop();
                                Logger.info("🌐 [网络恢复]   ✅ 副频道已停止");
                            }
                            player2 = null;
                            recoveredCount--;
                        } catch (Exception e) {
                            Logger.error(
                                    "" + e.getMessage());
                        }
                    }

                    // 也检查是否有副VideoView应该是隐藏的
                    if (subSlot != null) {
                        Logger.info(
                                "");
                        subSlot.setVisible2(false);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    }
                }
            } else {
                // PK模式：mainSlot应该是LEFT_HALF
                if (mainLayout == VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    needLayoutFix = true;
                    fixReason = NPStringFog.decode("");
                    Logger.warn("🌐 [网络恢复] ⚠️ 检测到布局不一致：" + fixReason);
                }
            }

            if (needLayoutFix) {
                Logger.info("🌐 [网络恢复] 🔧🔧🔧 开始修复布局不一致");
                Logger.info("" + fixReason);

                if (!isPkMode) {
                    // 单播放模式：设置为全屏
                    Logger.info(
                            "");
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    mainSlot.setVisible2(true);

                    Logger.info(
                            "");

                    // ✅ 恢复全屏布局
                    if (currentVideoView != null) {
                        PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
                        if (container != null) {
                            container.restoreFullscreenLayout();
                            Logger.info(
                                    "");
                        } else {
                            Logger.warn("🌐 [网络恢复]   ⚠️ PlayerLayoutContainer为null");
                        }
                    } else {
                        Logger.warn("🌐 [网络恢复]   ⚠️ currentVideoView为null，无法更新容器");
                    }

                    Logger.info(
                            "");
                } else {
                    // PK模式：设置为左半屏+右半屏
                    Logger.info(
                            "");
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);

                    if (subSlot != null) {
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        subSlot.setVisible2(true);
                    }

                    if (currentVideoView != null) {
                        PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
                        if (container != null && cachedPosition != null && cachedOffset != null) {
                            container.updateLayoutForPk(cachedPosition, cachedOffset, avgDelay);

                            Logger.info(
                                    "");
                        }
                    }

                    Logger.info(
                            "");
                }
            } else {
                Logger.info("🌐 [网络恢复] ✅ 布局状态一致，无需调整");
                Logger
                        .info(
                                "" + currentMode + "" + isPkMode + "");
                Logger.info("" + mainLayout +
                        NPStringFog.decode(""));
                Logger.info("");
                return recoveredCount;
            }

            Logger.info("");

            Logger.info(
                            "" + recoveredCount);
            Logger
                    .info("🌐 [网络恢复]   - 布局已同步: " + "是（已修复）");

        } catch (Exception e) {
            Logger.exception("" + e.getMessage(), e);
        }

        return recoveredCount;
    }
}
