package app.player;
import android.os.Handler;
import android.os.Looper;

import c0.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

/**
 * 私密聊天控制器
 * 单例模式
 */
public class PrivateChatController {

    // 单例
    public static PrivateChatController instance;

    // 主控制器引用
    public ChannelManager engine;
    public EventCenter bridge;
    public PlayerLayoutContainer layoutContainer;

    // 是否启动
    public boolean started = false;

    // 视频位置是否在右边
    public boolean videoPositionRight = false;

    public static volatile long lastEndTime = 0L;
    public long startTime = 0L;

    /**
     * 获取私聊开始时间
     */
    public static long getStartTime() {
        return lastEndTime;
    }

    // 待释放标志
    public static volatile boolean debugLogging = false;

    /**
     * 检查是否有待释放请求
     */
    public static boolean isPendingReset() {
        return debugLogging;
    }

    /**
     * 清除待释放标志
     */
    public static void clearPendingReset() {
        debugLogging = false;
        Logger.debug("");
    }

    // ========== Canvas状态控制 ==========

    /**
     * 私聊Canvas设置状态
     */
    public enum CanvasState {
        NOT_SET,           // 未设置Canvas
        SETTING,           // 正在设置中
        SET_LOCAL_ONLY,    // 仅设置本地Canvas
        SET_REMOTE_ONLY,   // 仅设置远程Canvas
        SET_COMPLETE;      // 双方Canvas都设置完成

        /**
         * 获取所有可能的Canvas状态
         */
        public static CanvasState[] getAllStates() {
            return new CanvasState[] {
                NOT_SET,
                SETTING,
                SET_LOCAL_ONLY,
                SET_REMOTE_ONLY,
                SET_COMPLETE
            };
        }
    }

    // 当前Canvas状态
    public volatile CanvasState state = CanvasState.NOT_SET;

    // Canvas设置开始时间
    public volatile long canvasSetTime = 0L;

    // 重试次数统计
    public volatile int retryCount = 0;

    // ========== 头像信息 ==========
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String statusText = "";

    // 是否已连接
    public boolean connected = false;

    // 视频宽高
    public int videoWidth = 0;
    public int videoHeight = 0;

    // 头像相关尺寸
    public int retryCount2 = 0;      // 头像半径
    public int leftHeadHeight = 0; // 左侧头像高度
    public int rightHeadWidth = 0; // 右侧头像宽度
    public int rightHeadHeight = 0;// 右侧头像高度

    // 小窗口状态
    public int rightViewTop = 0;
    public int rightViewPos = 0;
    public int zOrder = 0; // Z轴顺序

    public int retryCount3 = 0;

    public int cameraId = 0;
    public int frameCount = 0;

    // ========== 重启所需的参数 ==========
    public String channelName = "";
    public String token = "";
    public int selfUid = 0;
    public int remoteUid = 0;        // 目标uid

    // 编码配置
    public int canvasWidth = 1280;
    public int maxHeight = 720;
    public int frameRate = 15;

    // 通话类型
    public String callType = "";

    // 加入频道是否进行中
    public volatile boolean joinInProgress = false;

    // 待发起标志
    public volatile boolean isPending = false;

    // 远程用户是否已加入
    public volatile boolean remoteUserJoined = false;

    // 延迟显示标志
    public volatile boolean delayedShowPending = false;
    public Handler delayHandler = null;
    public Runnable delayedShowTask = null;

    // 小窗口显示标志
    public volatile boolean isShowingSmallWindow = false;

    public long lastActionTime = 0;

    // 暂停标志
    public volatile boolean paused = false;

    // 发送端镜像标志
    public boolean mirrorEnabled = true;

    // 音频开关
    public boolean audioEnabled = true;

    // 远程摄像头开关
    public boolean remoteCameraEnabled = true;

    public boolean skipFirstFrame = true;

    // 自动交互开关
    public boolean autoSwap = true; // 默认开启

    // 切换位置互斥锁（防止高频点击导致重复切换）
    public volatile boolean swapping = false;

    public volatile boolean previewCallbackReceived = false;
    public int callbackCount = 0;
    public int callbackRetryCount = 0;
    public final AtomicBoolean busyFlag = new AtomicBoolean(false);
    public final AtomicBoolean doneFlag = new AtomicBoolean(false);

    public static synchronized PrivateChatController getInstance() {
        if (instance == null) {
            instance = new PrivateChatController();
        }
        return instance;
    }

    /**
     * 切换视频位置（主线程保护）
     */
    public void ensureMainThreadSwap() {
        // 如果不在主线程，切到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.info("");
            new Handler(Looper.getMainLooper()).post(this::refreshSmallWindow);
        } else {
            performSwap();
        }
    }

    /**
     * 完成切换序列（主线程）
     */
    public final void finishSwapSequence() {
        try {
            checkSurfaces();
            refreshLayout();
            new Handler(Looper.getMainLooper()).postDelayed(this::runDeferredUpdate, 500);
            notifyPositionSwitched();
            Logger.info("");
        } catch (Exception e) {
            Logger.error("", e);
        } finally {
            swapping = false;
        }
    }

    public void toggleSwap() {
        if (!started) {
            Logger.warn("");
            return;
        }

        Logger.info("" + (videoPositionRight ? "" : ""));

        // 立即上锁
        swapping = true;
        videoPositionRight = !videoPositionRight;

        PlayerLayoutContainer currentContainer = PlayerLayoutContainer.getCurrentInstance();

        if (currentContainer != null) {
            currentContainer.setVideoPositionRight(videoPositionRight);
        }

        ChannelManager agoraEngine = engine != null ? engine : ChannelManager.getInstance();
        boolean audioAllowed = agoraEngine != null ? agoraEngine.isAudioAllowed() : true;
        boolean shouldReleaseResources = !(audioAllowed || remoteCameraEnabled);

        Logger.info("" + audioAllowed + NPStringFog.decode("") + remoteCameraEnabled + NPStringFog.decode("") + shouldReleaseResources);
        final boolean finalShouldRelease = shouldReleaseResources;
        final PlayerLayoutContainer finalContainer = currentContainer;

        // 在主线程执行
        new Handler(Looper.getMainLooper()).post(() -> {
            afterSwapAnimation(finalShouldRelease, finalContainer);

        });
    }

    /**
     * 执行切换逻辑（主线程）
     */
    public final void performSwap() {
        if (!started) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        Logger.info("");

        try {
            Logger.info("");

            retrySetup();

            PlayerManager player = PlayerManager.getInstance();
            if (player == null || player.getPlayer() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (isPending) {
                Logger.info(NPStringFog.decode(""));
                configureCanvas();
                return;
            }

            // 获取必要的引用，确保容器存在
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();

            if (container != null) {
                android.view.View rightContainer = container.getRightVideoContainer();
                if (rightContainer != null) {
                    // 检查容器宽高是否大于 0，等待 Layout 完成
                    int width = rightContainer.getWidth();
                    int height = rightContainer.getHeight();

                    if (width > 0 && height > 0) {
                        // 确保容器可见
                        rightContainer.setVisibility(android.view.View.VISIBLE);
                        rightContainer.setAlpha(1.0f);

                        Logger.info(NPStringFog.decode(""));

                    } else {
                        Logger.debug(NPStringFog.decode(""));
                    }
                }
            }

            // 确保小窗口在切换后可见
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                android.view.View smallView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);

                if (smallView != null) {
                    smallView.setVisibility(android.view.View.VISIBLE);
                    // 强制置顶，防止被其他子控件遮挡
                    smallView.setZ(10.0f);

                    Logger.info(NPStringFog.decode(""));
                    Logger.info("");

                    configureCanvas();
                } else {
                    Logger.warn(NPStringFog.decode(""));

                    // 延迟重试，可能视图还在创建中
                    Logger.info("");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        updateSmallWindowLayout();
                    }, 200);
                }
            } else {
                Logger.warn(NPStringFog.decode(""));

                // 延迟重试
                Logger.info("");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    updateSmallWindowState();
                }, 200);
            }

            retrySetup();

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public final void appleEngineParams() {
        try {

            Logger.info("" + selfName + "" + selfAvatarUrl + NPStringFog.decode("") + targetName + "" + statusText + "");

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();

            if (container == null) {
                container = layoutContainer;
            }

            if (container != null) {
                if (videoPositionRight) {
                    container.setAvatarInfo(selfName, selfAvatarUrl, targetName, statusText, retryCount2, leftHeadHeight, rightHeadWidth, rightHeadHeight);

                    Logger.info("" + retryCount2 + "" + leftHeadHeight + NPStringFog.decode("") + rightHeadWidth + "" + rightHeadHeight + "");
                } else {
                    container.setAvatarInfo(targetName, statusText, selfName, selfAvatarUrl, retryCount2, leftHeadHeight, rightHeadWidth, rightHeadHeight);

                    Logger.info("" + retryCount2 + "" + leftHeadHeight + NPStringFog.decode("") + rightHeadWidth + "" + rightHeadHeight + "");
                }

                Logger.info("");
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 切换动画后处理（主线程，延迟执行）
     */
    public final void afterSwapAnimation(boolean shouldRelease, PlayerLayoutContainer container) {
        try {

            clearVideoCanvases();

            if (shouldRelease) {
                Logger.info("");
                refreshLayout();

                if (container != null) {
                    container.setVideoVisible(false, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finishSwapAndUnlock();
                }, 50);

                return;
            }

            // 正常流程
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishSwapSequence();
            }, 100);

        } catch (Exception e) {
            Logger.error("", e);
            swapping = false;
        }
    }

    /**
     * 重置状态
     * 重置远程用户加入标志和 Canvas 状态
     */
    public void resetState() {
        Logger.info("");

        // 重置远程用户加入标志
        remoteUserJoined = false;
        if (remoteUid > 0 && !remoteUserJoined && channelName != null && !channelName.isEmpty()) {
            Logger.info("" +
                  remoteUid + "");
        } else {
            remoteUid = 0;
            Logger.info(NPStringFog.decode(""));

        }

        // 重置 Canvas 状态机到初始状态
        state = CanvasState.NOT_SET;
        canvasSetTime = 0L;
        retryCount = 0;
        Logger.info(NPStringFog.decode(""));
        Logger.info("" + remoteUserJoined);
        Logger.info("" + state);    }

    public final void finishSwapAndUnlock() {
        try {
            notifyPositionSwitched();

            Logger.info("");
        } finally {
            // 解锁
            swapping = false;
        }
    }

    /**
     * 应用发送端镜像配置
     */
    public final void applyEncoderMirrorConfig() {
        if (engine == null || engine.getEngine() == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        try {
            io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorModeType =
                mirrorEnabled
                    ? io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
                    : io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

            io.agora.rtc2.video.VideoEncoderConfiguration currentConfig = new io.agora.rtc2.video.VideoEncoderConfiguration(
                new io.agora.rtc2.video.VideoEncoderConfiguration.VideoDimensions(canvasWidth, maxHeight),
                io.agora.rtc2.video.VideoEncoderConfiguration.FRAME_RATE.valueOf(frameRate + ""),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                mirrorModeType
            );

            int ret = engine.getEngine().setVideoEncoderConfiguration(currentConfig);
            String retStr = (mirrorModeType == io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED) ? "" : "";
            Logger.info("" + (mirrorEnabled ? "" : "") + NPStringFog.decode("") + retStr + NPStringFog.decode("") + ret);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
}
