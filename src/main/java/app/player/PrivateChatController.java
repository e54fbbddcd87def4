/*
 * Runs a one-to-one video call on top of a shared channel manager and a layout container. It
 * stores the call parameters, joins the main channel as broadcaster, and binds the local and
 * remote video to a large main TextureView and a small private-chat TextureView. It can also swap
 * which window shows which stream. One lazily created instance holds all the state, chiefly
 * started, videoPositionRight, remoteUserJoined, remoteUid and the CanvasState field state, and
 * many methods read and write these from Handler posts on the main looper. A typical call runs
 * startPrivateChat, applyCallParams, joinChannel, startVideoSetup and configureCanvas; the remote
 * callbacks then place the remote stream, and syncLayout reveals the small window. When a surface
 * or layout is not ready, methods register one-shot listeners or delayed retries that recheck
 * started, and endPrivateChat, guarded by stopPrivateChat, undoes everything and restores the
 * defaults.
 */
package app.player;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import io.agora.rtc2.Constants;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import app.video.VideoViewSlot;
import java.util.Map;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import rtc.ChannelSession;
import app.video.PlayerVideoView;
import io.agora.rtc2.video.VideoCanvas;
import app.FlutterPlayerKitV2Plugin;
import io.agora.rtc2.ChannelMediaOptions;
import java.util.HashMap;
import android.content.Context;
import android.util.Log;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 私密聊天控制器
 * 单例模式
 */
public class PrivateChatController {

    // 单例
    public static PrivateChatController instance;

    // 主控制器引用
    public ChannelManager engine;
    /**
     * Event channel for the controller's outgoing state events (notifyPrivateChatActive,
     * notifyPrivateChatInactive, notifyPositionSwitched). bindEngine subscribes on it so that
     * "firstFrame" events reach handleFirstFrameEvent. When it is null, startPrivateChat fills it
     * from EventCenter.getInstance() before joining. The separate eventCenter field further down
     * is not what these methods use.
     */
    public EventCenter bridge;
    /**
     * Container handed in through setLayoutContainer. setAvatarInfo, refreshLayout and
     * clearPrivateChatUi check this stored reference, while most other methods ask
     * PlayerLayoutContainer.getCurrentInstance() instead, so the two can point at different
     * objects. Keep that in mind when changing which one a method reads.
     */
    public PlayerLayoutContainer layoutContainer;

    // 是否启动
    public boolean started = false;

    // 视频位置是否在右边
    public boolean videoPositionRight = false;

    /**
     * Wall-clock millis stamped by endPrivateChat at the end of a full teardown, and read through
     * getLastEndTime. It is static and volatile so other code can read it without holding the
     * instance. It stays 0 until the first call has been fully ended.
     */
    public static volatile long lastEndTime = 0L;
    /**
     * Set together with started the first time applyPrivateChatParams runs, and cleared by
     * endPrivateChat. endPrivateChat uses it to refuse ending a call that has no channel name and
     * began less than 2000 ms ago. startPrivateChat records its own time in privateChatStartTime
     * and does not touch this field.
     */
    public long startTime = 0L;

    /**
     * 获取上次私聊结束的时间
     */
    public static long getLastEndTime() {
        return lastEndTime;
    }

    // 待释放标志
    public static volatile boolean pendingReset = false;

    /**
     * 检查是否有待释放请求
     */
    public static boolean isPendingReset() {
        return pendingReset;
    }

    /**
     * 清除待释放标志
     */
    public static void clearPendingReset() {
        // releaseVideoCanvases raises this flag after unbinding both canvases. startPrivateChat
        // clears it as its first step, so a new call does not start with a stale reset request
        // still pending from the previous one.
        pendingReset = false;
        Logger.debug("");
    }

    // ========== Canvas状态控制 ==========

    /**
     * 私聊Canvas设置状态
     */
    public enum CanvasState {
        /**
         * configureCanvas moves state to SETTING and then to SET_LOCAL_ONLY or SET_COMPLETE,
         * depending on whether the remote user has joined and whether the small surface was ready.
         * setupRemoteVideo upgrades SET_LOCAL_ONLY to SET_COMPLETE, and setupLocalCanvas jumps to
         * SET_COMPLETE after a successful bind. resetState and endPrivateChat return it to
         * NOT_SET.
         */
        NOT_SET,           // 未设置Canvas
        SETTING,           // 正在设置中
        SET_LOCAL_ONLY,    // 仅设置本地Canvas
        SET_REMOTE_ONLY,   // 仅设置远程Canvas
        SET_COMPLETE;      // 双方Canvas都设置完成

        /**
         * 获取所有可能的Canvas状态
         */
        public static CanvasState[] getAllStates() {
            // Builds a new array on every call, listed in declaration order, so a caller may
            // change the result without affecting the enum or other callers. allStates below
            // returns an array with the same contents.
            return new CanvasState[] {
                NOT_SET,
                SETTING,
                SET_LOCAL_ONLY,
                SET_REMOTE_ONLY,
                SET_COMPLETE
            };
        };   // 完全设置完成

        public static CanvasState[] allStates() {
            return new CanvasState[]{NOT_SET, SETTING, SET_LOCAL_ONLY, SET_REMOTE_ONLY, SET_COMPLETE};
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
    /**
     * These four strings are what applyAvatarInfo passes to the container; which pair goes first
     * depends on videoPositionRight. They start empty rather than null, so the null checks in
     * refreshUiForCurrentState and applySavedAvatarInfo pass unless a parameter map stored null
     * into them.
     */
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String statusText = "";

    // 是否已连接
    public boolean connected = false;

    // 视频宽高
    public int smallVideoWidth = 0;
    /**
     * Small-window size in pixels, converted from dp by parseLayoutParams or
     * applyPrivateChatParams. syncLayout, updateLayout, ensureLayoutApplied and setLayoutContainer
     * skip their small-window work while either value is 0, and endPrivateChat zeroes both.
     */
    public int smallVideoHeight = 0;

    // 头像相关尺寸
    public int avatarRadius = 0;      // 头像半径
    /**
     * Head sizes are kept in pixels. parseLayoutParams scales the right-side sizes to 70% of the
     * given dp before converting, while setAvatarInfo converts its values unscaled and falls back
     * to 120 dp on the left and 60 dp on the right.
     */
    public int leftHeadHeight = 0; // 左侧头像高度
    public int rightHeadWidth = 0; // 右侧头像宽度
    public int rightHeadHeight = 0;// 右侧头像高度

    // 小窗口状态
    public int rightViewTop = 0;
    /**
     * rightViewTop is the small window's top offset and rightViewPos its right margin, both in
     * pixels. applyPrivateChatParams and applyPrivateChatLayout place the window at x =
     * containerWidth - smallVideoWidth - rightViewPos and y = rightViewTop.
     */
    public int rightViewPos = 0;
    public int zOrder = 0; // Z轴顺序

    public int retryCount3 = 0;

    public int cameraId = 0;
    public int frameCount = 0;

    // ========== 重启所需的参数 ==========
    public String channelName = "";
    public String token = "";
    /**
     * User ids for the call. selfUid is passed when joining. remoteUid is the only uid whose join
     * and state callbacks are honoured, and 0 means no target, which makes configureCanvas and
     * setupCanvas skip remote placement.
     */
    public int selfUid = 0;
    public int remoteUid = 0;        // 目标uid

    // 编码配置
    public int encoderWidth = 1280;
    public int encoderHeight = 720;
    /**
     * Encoder defaults are 1280x720 at 15 fps. frameRate is turned into the enum name
     * "FRAME_RATE_FPS_" + n by applyEncoderMirrorConfig, applyMirrorConfig and startVideoSetup.
     * Enum.valueOf throws IllegalArgumentException for any n without a matching constant, so only
     * frame rates the library defines work, e.g. 15 gives FRAME_RATE_FPS_15.
     */
    public int frameRate = 15;

    // 通话类型
    public String callType = "";

    // 加入频道是否进行中
    public volatile boolean joinInProgress = false;

    // 待发起标志
    public volatile boolean waitingForSmallWindowFirstFrame = false;

    // 远程用户是否已加入
    public volatile boolean remoteUserJoined = false;

    // 延迟显示标志
    public volatile boolean delayedShowPending = false;
    /**
     * delayHandler, delayedShowTask and delayedShowPending together track the single 500 ms
     * fallback show that handleFirstFrameEvent schedules. cancelPendingShow and showAfterDelay
     * clear all three, which lets a new fallback be scheduled afterwards.
     */
    public Handler delayHandler = null;
    public Runnable delayedShowTask = null;

    // 小窗口显示标志
    public volatile boolean isShowingSmallWindow = false;

    /**
     * Timestamp taken each time syncLayout gets past its debounce. Together with
     * isShowingSmallWindow it turns away a repeat call within 100 ms unless the sub slot is nearly
     * transparent. endPrivateChat zeroes it so the next call is not debounced.
     */
    public long lastShowSmallWindowTime = 0;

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

    /**
     * Lazily creates the shared controller while holding the class lock, so two threads making the
     * first call at the same time receive the same object. Later calls just return the cached
     * instance.
     */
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
            // Off the main thread, the swap is posted to the main looper through
            // refreshSmallWindow, which only calls performSwap. Both branches therefore end in
            // performSwap, and the view changes it makes always run on the main thread.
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
        // Runs 100 ms after the post-swap canvas clearing. checkSurfaces rebinds the canvases for
        // the new positions, refreshLayout re-applies avatars, runDeferredUpdate refreshes the UI
        // 500 ms later, and the new side is reported to the bridge.
        try {
            checkSurfaces();
            refreshLayout();
            new Handler(Looper.getMainLooper()).postDelayed(this::runDeferredUpdate, 500);
            notifyPositionSwitched();
            Logger.info("");
        } catch (Exception e) {
            Logger.error("", e);
        } finally {
            // The lock is released in finally, so an exception in any step above cannot leave
            // swapping stuck at true and block the UI updates in the remote placement methods.
            swapping = false;
        }
    }

    /**
     * Flips which window shows local video. It updates the current container, reads both camera
     * states, then posts afterSwapAnimation, which clears the canvases and finishes either through
     * finishSwapSequence after 100 ms or finishSwapAndUnlock after 50 ms. It does nothing until
     * started is true.
     */
    public void toggleSwap() {
        if (!started) {
            Logger.warn("");
            return;
        }

        Logger.info("" + (videoPositionRight ? "" : ""));

        // 立即上锁
        swapping = true;
        // The lock is set before the flip. While swapping is true, moveRemoteToSmallWindow and
        // setupRemoteVideoToMainView bind canvases but skip their own visibility update, leaving
        // the UI to the swap sequence.
        videoPositionRight = !videoPositionRight;

        PlayerLayoutContainer currentContainer = PlayerLayoutContainer.getCurrentInstance();

        if (currentContainer != null) {
            currentContainer.setVideoPositionRight(videoPositionRight);
        }

        // Uses the bound manager or else the shared instance. With neither available, the local
        // camera is taken to be on.
        ChannelManager channelManager = engine != null ? engine : ChannelManager.getInstance();
        boolean localCameraOn = channelManager != null ? channelManager.isCameraOn() : true;
        // Resources are released only when both cameras are off. For example, local off with
        // remote on gives false; local off with remote off gives true, which sends
        // afterSwapAnimation down the short path that hides both videos.
        boolean shouldReleaseResources = !(localCameraOn || remoteCameraEnabled);

        Logger.info("" + localCameraOn + NPStringFog.decode("") + remoteCameraEnabled + NPStringFog.decode("") + shouldReleaseResources);

        // 在主线程执行
        new Handler(Looper.getMainLooper()).post(() -> {
            // The container captured before posting is the one handed on, so afterSwapAnimation
            // works with that instance even if another container became current in the meantime.
            afterSwapAnimation(shouldReleaseResources, currentContainer);

        });
    }

    /**
     * 执行切换逻辑（主线程）
     */
    public final void performSwap() {
        // Swap body, run on the main thread and only while started. It rechecks the canvas
        // binding, needs a player view, and rebinds only through configureCanvas while the first
        // frame is awaited. Otherwise it makes the laid-out right container and the small
        // TextureView visible before rebinding, retrying after 200 ms when a view is missing.
        if (!started) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        Logger.info("");

        try {
            Logger.info("");

            // retrySetup is called here and again at the end. Each call returns at once when a
            // complete setup is under 5 s old, and otherwise may run configureCanvas itself.
            retrySetup();

            PlayerManager playerManager = PlayerManager.getInstance();
            // Without a player view there is nothing to render into, so the swap stops here and
            // the later configureCanvas and retrySetup calls are skipped.
            if (playerManager == null || playerManager.getPlayer() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // While the small window waits for its first frame, the visibility changes below are
            // skipped and only the canvases are rebound; syncLayout reveals the window later, from
            // the first-frame event or a timeout.
            if (waitingForSmallWindowFirstFrame) {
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

                    // A zero width or height means the right container has not been laid out yet,
                    // so it is left as it is rather than forced visible at size zero.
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
                    // The small TextureView is made visible and raised to Z 10 so sibling views in
                    // its container do not cover it after the swap, and only then are canvases
                    // bound to it.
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
                    // The small view may still be being created, so one retry follows after 200
                    // ms. configureCanvasIfStarted does nothing if the call has ended by then.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        configureCanvasIfStarted();
                    }, 200);
                }
            } else {
                Logger.warn(NPStringFog.decode(""));

                // 延迟重试
                Logger.info("");
                // Without a view manager no canvas can be bound, so the retry path runs after 200
                // ms; retrySetupIfStarted also returns once the call has stopped.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retrySetupIfStarted();
                }, 200);
            }

            retrySetup();

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Sends names, avatar URLs and the four head sizes to the layout container, using the current
     * container and falling back to the stored one. Exceptions are caught and logged, so a failing
     * container call does not break the caller's flow.
     */
    public final void applyAvatarInfo() {
        try {

            Logger.info("" + selfName + "" + selfAvatarUrl + NPStringFog.decode("") + targetName + "" + targetAvatarUrl + "");

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();

            if (container == null) {
                container = layoutContainer;
            }

            if (container != null) {
                // With videoPositionRight true, self is passed in the first name and URL slot and
                // the target in the second; otherwise the target is passed first. The head sizes
                // are passed in the same order either way.
                if (videoPositionRight) {
                    container.setAvatarInfo(selfName, selfAvatarUrl, targetName, targetAvatarUrl, leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight);

                    Logger.info("" + leftHeadWidth + "" + leftHeadHeight + NPStringFog.decode("") + rightHeadWidth + "" + rightHeadHeight + "");
                } else {
                    container.setAvatarInfo(targetName, targetAvatarUrl, selfName, selfAvatarUrl, leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight);

                    Logger.info("" + leftHeadWidth + "" + leftHeadHeight + NPStringFog.decode("") + rightHeadWidth + "" + rightHeadHeight + "");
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
        // Runs on the main thread after toggleSwap flipped the position. On an exception the lock
        // is released directly, because no delayed step was scheduled to do it.
        try {

            // Every canvas is cleared first, so neither stream stays bound to a view whose role
            // just changed.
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
            // Releases the swap lock here because the exception stopped the delayed step that
            // would otherwise have released it.
            swapping = false;
        }
    }

    /**
     * 重置状态
     * 重置远程用户加入标志和 Canvas 状态
     */
    public void resetState() {
        // Clears the join flag and the canvas state machine. remoteUid is kept only when a rejoin
        // looks possible.
        Logger.info("");

        // 重置远程用户加入标志
        remoteUserJoined = false;
        // remoteUserJoined was just set false, so this test reduces to remoteUid > 0 with a
        // non-empty channel name. For example, remoteUid 42 with channel "room" keeps 42; the same
        // uid with an empty channel is zeroed.
        if (remoteUid > 0 && !remoteUserJoined && channelName != null && !channelName.isEmpty()) {
            Logger.info("" +
                  remoteUid + "");
        } else {
            remoteUid = 0;
            Logger.info(NPStringFog.decode(""));

        }

        // 重置 Canvas 状态机到初始状态
        state = CanvasState.NOT_SET;
        // The timestamp and retry count go back to 0, so the next retrySetup treats the canvas as
        // never set up and does not apply its 5 s recent-setup skip.
        canvasSetTime = 0L;
        retryCount = 0;
        Logger.info(NPStringFog.decode(""));
        Logger.info("" + remoteUserJoined);
        Logger.info("" + state);    }

    /**
     * Short finish used when both cameras are off: it only reports the new position to the bridge,
     * then releases the swap lock in finally even if that report throws.
     */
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
        // Mirror mode is part of the encoder configuration, so the whole configuration is rebuilt
        // from encoderWidth, encoderHeight and frameRate with fixed-portrait orientation and the
        // numeric argument 0. It does nothing when no engine is bound, and an invalid frame rate
        // is caught and logged.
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
                new io.agora.rtc2.video.VideoEncoderConfiguration.VideoDimensions(encoderWidth, encoderHeight),
                io.agora.rtc2.video.VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                mirrorModeType
            );

            // The result code is only logged here; a nonzero result does not change mirrorEnabled
            // back.
            int ret = engine.getEngine().setVideoEncoderConfiguration(currentConfig);
            String retStr = (mirrorModeType == io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED) ? "" : "";
            Logger.info("" + (mirrorEnabled ? "" : "") + NPStringFog.decode("") + retStr + NPStringFog.decode("") + ret);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public volatile boolean fromPreviewMode = false;

    /**
     * Scheduled 500 ms after a swap. It rechecks started because the call may have ended during
     * the delay, in which case no UI is touched.
     */
    public final void runDeferredUpdate() {
        if (!started) return;
        updateUiAfterSwitch();
    }

    /**
     * Maps an engine result code to a message: 0, small negative general codes, -1xx channel codes
     * and -1xxx library and device codes. Any code not listed falls to the default, which is built
     * from the code itself. switchCamera uses it to log a failed camera switch.
     */
    public final String getErrorMessage(int errorCode) {
        String msg;
        switch (errorCode) {
            case 0:
                msg = "";
                break;
            case -6:
                msg = NPStringFog.decode("");
                break;
            case -7:
                msg = NPStringFog.decode("");
                break;
            case -4:
                msg = NPStringFog.decode("");
                break;
            case -5:
                msg = NPStringFog.decode("");
                break;
            case -3:
                msg = NPStringFog.decode("");
                break;
            case -2:
                msg = "";
                break;
            case -1:
                msg = "";
                break;
            case -1001:
                msg = "加载动态库失败";
                break;
            case -1002:
                msg = "";
                break;
            case -1003:
                msg = "设置频道Profile失败";
                break;
            case -1004:
                msg = "打开音频设备失败";
                break;
            case -1006:
                msg = "启动音频设备失败";
                break;
            case -1008:
                msg = "启动音频录制失败";
                break;
            case -1010:
                msg = "启动音频播放失败";
                break;
            case -1201:
                msg = "打开摄像头失败";
                break;
            case -1202:
                msg = "初始化摄像头失败";
                break;
            case -1203:
                msg = "启动摄像头失败";
                break;
            case -1204:
                msg = "停止摄像头失败";
                break;
            case -111:
                msg = "网络连接中断";
                break;
            case -110:
                msg = "";
                break;
            case -109:
                msg = NPStringFog.decode("");
                break;
            case -102:
                msg = "无效的频道名";
                break;
            case -101:
                msg = "";
                break;
            case -113:
                msg = "查找频道失败";
                break;
            case -114:
                msg = "拒绝访问频道";
                break;
            case -117:
                msg = "频道连接失败";
                break;
            case -119:
                msg = "频道连接超时";
                break;
            case -120:
                msg = "频道连接被中断";
                break;
            case -134:
                msg = "摄像头启动失败";
                break;
            case -1011:
                msg = "";
                break;
            case -1005:
                msg = "";
                break;
            case -103:
                msg = "";
                break;
            case -112:
                msg = "";
                break;
            case -1009:
                msg = "";
                break;
            case -1007:
                msg = "";
                break;
            default:
                msg = "" + errorCode;
                break;
        }
        return msg;
    }

    /**
     * Recomputes the visible state after the remote camera changed. When a container exists,
     * avatars are re-applied and visibility is set now from the local camera and
     * remoteCameraEnabled, then once more 100 ms later through applyLayoutUpdate.
     */
    public void refreshUiForCurrentState() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始更新UI以反映当前视频状态");
        try {
            ChannelManager engine = this.engine != null ? this.engine : ChannelManager.getInstance();

            boolean isLocalCameraOn = engine != null ? engine.isCameraOn() : true;
            Logger.info(NPStringFog.decode("") + isLocalCameraOn);
            Logger.info(NPStringFog.decode("") + (videoPositionRight ? "" : ""));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            // The profile fields start as empty strings, so this test is true unless all four were
            // set to null from a parameter map.
            if (container != null && (targetName != null || targetAvatarUrl != null || selfName != null || selfAvatarUrl != null)) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 交换位置后，确保头像信息已设置");
                applyAvatarInfo();
                // The delayed pass captures isLocalCameraOn as read now, but reads
                // remoteCameraEnabled only when it runs, so a remote change in those 100 ms is
                // still reflected.
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyLayoutUpdate(container, isLocalCameraOn), 100L);
            }
            if (container != null) {
                container.setVideoVisible(isLocalCameraOn, remoteCameraEnabled);
                if (videoPositionRight) {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 右侧模式 - 本地(右侧): "
                            + isLocalCameraOn + NPStringFog.decode("") + remoteCameraEnabled);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 左侧模式 - 本地(左侧): "
                            + isLocalCameraOn + NPStringFog.decode("") + remoteCameraEnabled);
                }
                Logger.info(NPStringFog.decode("")
                        + isLocalCameraOn + NPStringFog.decode("") + remoteCameraEnabled);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    public ChannelManager getChannelManager() {
        return engine;
    }

    public final void applyLayoutUpdate(PlayerLayoutContainer container, boolean isLocalCameraOn) {
        if (container != null) {
            Logger.info("");
            container.setVideoVisible(isLocalCameraOn, remoteCameraEnabled);
        }
    }

    /**
     * UI refresh that follows a swap. Avatars are re-applied, and when the remote camera is off
     * showView is called, which re-shows the local view on whichever side videoPositionRight now
     * selects. The remote view is not touched here.
     */
    public final void updateUiAfterSwitch() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 切换后更新UI状态（保护本地视频可见性）");
        try {
            ChannelManager engine = this.engine != null ? this.engine : ChannelManager.getInstance();
            boolean isLocalCameraOn = engine != null ? engine.isCameraOn() : true;
            Logger.info(NPStringFog.decode("") + isLocalCameraOn);
            Logger.info(NPStringFog.decode("") + (videoPositionRight ? "" : ""));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                // 确保头像信息已设置
                if (targetName != null || targetAvatarUrl != null || selfName != null || selfAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] 🔧 切换后更新头像显示");
                    applyAvatarInfo();
                }
                // Only the remote-camera-off case needs this. showView itself returns early when
                // the local camera is off, so nothing is shown if both cameras are off.
                if (!remoteCameraEnabled) {
                    Logger.info("PKV2-I: [PrivateChat] 🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                    VideoViewManager videoMgr = VideoViewManager.getInstance();
                    if (videoMgr != null) {
                        showView(videoMgr);
                    }
                }
                Logger.info(NPStringFog.decode("")
                        + isLocalCameraOn + NPStringFog.decode("") + remoteCameraEnabled);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    /**
     * Accepts any Number and widens it to double; a missing key, a null or a non-number value
     * yields defaultValue. For example, {"smallW": 180} gives 180.0, while {"smallW": "180"} gives
     * the default.
     */
    public final double getDoubleOrDefault(Map<?, ?> map, String key, double defaultValue) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    /**
     * Posted after the sub slot's view has been moved into the right container: a layout is
     * requested first, then the slot's alpha is restored if it was left transparent.
     */
    public final void relayoutVideoView(View view, VideoViewSlot videoViewSlot) {
        view.requestLayout();
        Logger.info(NPStringFog.decode(""));
        restoreSubSlotAlpha(videoViewSlot, view);
    }

    /**
     * Makes the sub slot's container view a full-size child of the layout's right video container.
     * If it is already there, only the alpha is restored; otherwise it is taken from its old
     * parent and added, and a layout and alpha pass follows on the next frame.
     */
    public final void attachVideoToRightContainer(PlayerLayoutContainer container) {
        try {
            VideoViewManager videoMgr = VideoViewManager.getInstance();
            if (videoMgr == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            VideoViewSlot subTarget = videoMgr.normalizeSubSlot();
            if (subTarget == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            View videoView = subTarget.getContainer();
            if (videoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            FrameLayout rightContainer = container.getRightVideoContainer();
            if (rightContainer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            ViewParent currentParent = videoView.getParent();
            // Already attached: re-adding would be redundant, so only a leftover transparency is
            // fixed.
            if (currentParent == rightContainer) {
                Logger.info(NPStringFog.decode(""));
                restoreSubSlotAlpha(subTarget, rightContainer);
                return;
            }
            Logger.warn(NPStringFog.decode("") + (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
            Logger.warn("");
            // A view can have only one parent, and addView throws IllegalStateException for a
            // child that still has one, so it is detached from the old parent first.
            if (currentParent != null && currentParent instanceof ViewGroup) {
                ((ViewGroup) currentParent).removeView(videoView);
                Logger.info("");
            }
            rightContainer.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Logger.info(NPStringFog.decode(""));
            // Posted so the layout request and the alpha check run after the container has taken
            // in the new child.
            rightContainer.post(() -> relayoutVideoView(rightContainer, subTarget));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    /**
     * Entry used by waitForSurfaces once both surfaces are ready, or once its retries run out; it
     * simply calls setupCanvas.
     */
    public final void runDelayedCanvasSetup(VideoViewManager videoMgr) {
        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 执行延迟的视频Canvas设置");
        setupCanvas(videoMgr);
    }

    // ==================== 成员变量 ====================

    public final AtomicBoolean waitingForMainSurface = new AtomicBoolean(false);

    // 状态管理
    public volatile CanvasState joinState = CanvasState.NOT_SET;

    public EventCenter eventCenter;
    public String targetAvatarUrl = "";

    // 布局参数
    public int leftHeadWidth = 0;

    /**
     * Only the uid stored in remoteUid counts; any other join is logged and ignored. On a match
     * the join flag is set, the remote audio and video are unmuted so they are received, and the
     * remote canvas is placed on the main thread.
     */
    public void onRemoteUserJoined(int uid) {
        Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + NPStringFog.decode("") + remoteUid);
        if (uid == remoteUid) {
            Logger.info(NPStringFog.decode(""));
            this.remoteUserJoined = true;

            // 手动订阅远程用户的视频流：通过 muteRemoteVideoStream / muteRemoteAudioStream 的 mute=false 来触发
            if (engine != null && engine.getEngine() != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                try {
                    // The results of both unmute calls are only logged; an exception here is
                    // caught, so the canvas setup below still runs.
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteVideoStream(uid=" + uid + ", mute=false) → result: " + engine.getEngine().muteRemoteVideoStream(uid, false));
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteAudioStream(uid=" + uid + ", mute=false) → result: " + engine.getEngine().muteRemoteAudioStream(uid, false));
                    Logger.info(NPStringFog.decode(""));
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 在主线程应用视频设置
            new Handler(Looper.getMainLooper()).post(() -> {
                // setupRemoteVideo changes views, which must happen on the main thread, so it is
                // posted rather than called directly from this callback.
                setupRemoteVideo(uid);
            });
        } else {
            Logger.warn(NPStringFog.decode("") + uid + NPStringFog.decode("") + remoteUid);
        }
    }

    /**
     * 远程用户视频状态变化回调
     */
    public void onRemoteVideoStateChanged(int uid, int state, int reason) {
        // Turns remote video states into remoteCameraEnabled: 0 (stopped) turns it off, 1
        // (starting) returns without any change, 2 (decoding) turns it on and re-places the remote
        // canvas. Any other state keeps the current value. Callbacks for uids other than remoteUid
        // are ignored.
        if (uid != remoteUid) return;

        Logger.info("" + uid + ", State: " + state + "(" + (state == 0 ? "STOPPED" : state == 1 ? "STARTING" : state == 2 ? "DECODING" : "UNKNOWN") + "), " +
            "Reason: " + reason + "(" + (reason == 3 ? "REMOTE_MUTED" : reason == 5 ? "REMOTE_UNMUTED" : reason == 6 ? "LOCAL_MUTED" : String.valueOf(reason)) + ")");

        // 确定当前摄像头状态
        boolean currentEnabled = remoteCameraEnabled; // 默认保持当前状态

        // STOPPED only marks the camera off; the canvas change and UI update happen in
        // onRemoteCameraChanged, posted below once the value actually changes.
        if (state == 0) {
            Logger.warn("PKV2-DIAG: [PrivateChat] 🚫 远程用户关闭了摄像头 (state=STOPPED, reason=" + reason + ")");
            Logger.warn(NPStringFog.decode(""));
            currentEnabled = false;
        } else if (state == 1) {
            Logger.info("PKV2-I: [PrivateChat] 🎥 远程用户视频启动中 (state=STARTING, reason=" + reason + NPStringFog.decode(""));
            // STARTING 状态不影响当前的 remoteCameraEnabled 状态，不触发回调
            return;
        } else if (state == 2) {
            Logger.info(NPStringFog.decode("") + reason + ")");
            currentEnabled = true;
            Logger.info(NPStringFog.decode(""));
            // 来自预览模式时，延迟重新设置远程视频Canvas
            if (isFromPreviewMode) {
                Logger.info(NPStringFog.decode(""));
                // Coming from preview, local video still occupies the main view.
                // rebindCanvasDelayed moves it to the small window after 100 ms and then places
                // the remote stream in the main view.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    rebindCanvasDelayed();
                }, 100);
            } else {
                Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
                // 只更新远程视频Canvas位置，不重新设置整个Canvas；在下面记下摄像头已开启之后执行
                VideoViewManager viewManager = VideoViewManager.getInstance();
                // Otherwise only the remote canvas is re-placed on its current side, small window
                // when videoPositionRight, main view otherwise; the local canvas is left alone.
                if (viewManager != null && engine != null && engine.getEngine() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (videoPositionRight) {
                            moveRemoteToSmallWindow(viewManager, remoteUid);
                        } else {
                            moveRemoteToLargeWindow(viewManager, remoteUid);
                        }
                    });
                }
            }
        }

        // 状态变化时才回调
        if (currentEnabled != remoteCameraEnabled) {
            // Updates and notifies only on a real change. A second STOPPED while already off does
            // nothing, while DECODING after STOPPED flips the value to true and posts
            // onRemoteCameraChanged(true, uid).
            remoteCameraEnabled = currentEnabled;
            Logger.info(NPStringFog.decode("") + remoteCameraEnabled);

            boolean finalIsRemoteVideoEnabled = currentEnabled;
            new Handler(Looper.getMainLooper()).post(() ->
                onRemoteCameraChanged(finalIsRemoteVideoEnabled, uid)
            );
        }
    }

    /**
     * Joins the main channel as broadcaster with the stored channelName, token and selfUid,
     * returning the manager's code. It returns 3 when no manager is bound and 1 when the join
     * throws; startPrivateChat treats any nonzero value as failure and passes it on.
     */
    public final int joinChannel() {
        ChannelManager manager = engine;
        if (manager == null) {
            Logger.error("");
            return 3;
        }
        try {
            return manager.joinMainChannel(channelName, token, selfUid,
                ChannelSession.ClientRole.BROADCASTER);
        } catch (Exception e) {
            Logger.exception("", e);
            return 1;
        }
    }

    /**
     * 从后台恢复时，检查并恢复视频状态
     */
    public void resumeFromBackground() {
        // On return from the background, rebinds the video only if the call is started, the target
        // has joined and remoteUid is set. When the main TextureView's surface is not yet
        // available, a one-shot listener waits for it and runs setupVideoView 50 ms later.
        if (!started) {
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
        Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + remoteUserJoined + ", targetUid=" + remoteUid + ", isRemoteVideoEnabled=" + remoteCameraEnabled + ", isVideoPositionRight=" + videoPositionRight + ", isFromPreviewMode=" + isFromPreviewMode);

        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 只有远程用户已加入时才恢复视图
        if (remoteUserJoined && remoteUid != 0) {
            // 确保Surface已准备好
            TextureView textureView = viewManager.getMainTextureView();
            if (textureView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // With the surface ready, both streams are re-placed right away by setupVideoView
            // according to videoPositionRight.
            if (textureView.isAvailable()) {
                Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                setupVideoView(viewManager);
            } else {
                Logger.info(NPStringFog.decode(""));
                // 等待Surface准备好
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public final void callSetupVideoView(VideoViewManager manager) {
                        setupVideoView(manager);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // The call may have ended while waiting, so the listener is removed in
                        // both branches and fires at most once; setup only runs while started.
                        if (!isPrivateChatActive()) {
                            Logger.warn(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                        textureView.setSurfaceTextureListener(null);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            callSetupVideoView(viewManager);
                        }, 50);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning false tells TextureView not to release the SurfaceTexture
                        // itself when it is destroyed.
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            }
        } else {
            Logger.info(NPStringFog.decode("") + remoteUserJoined + ", targetUid=" + remoteUid + NPStringFog.decode(""));
        }
    }

    public final void relayout() {
        updateLayout();
    }

    /**
     * Reads optional layout keys and converts each dp value to pixels; keys that are absent leave
     * the current field unchanged. A present key whose value is not a Number throws
     * ClassCastException, and a null value throws NullPointerException, both out of this method.
     */
    public final void parseLayoutParams(Map params) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        // 小窗口参数写入
        if (params.containsKey("smallW")) {
            // The dp value is truncated to int before conversion, e.g. 182.7 becomes 182 and then
            // 364 px at density 2.0.
            int originalSmallW = ((Number) params.get("smallW")).intValue();
            smallVideoWidth = dpToPx(originalSmallW);
            Logger.info(NPStringFog.decode("") + originalSmallW + "" + smallVideoWidth + "");
        }
        if (params.containsKey("smallH")) {
            int originalSmallH = ((Number) params.get("smallH")).intValue();
            smallVideoHeight = dpToPx(originalSmallH);
            Logger.info(NPStringFog.decode("") + originalSmallH + "" + smallVideoHeight + "");
        }

        // 左侧头像参数分别处理
        if (params.containsKey("leftHeadWidth")) {
            this.leftHeadWidth = dpToPx(((Number) params.get("leftHeadWidth")).intValue());
        }
        if (params.containsKey("leftHeadHeight")) {
            this.leftHeadHeight = dpToPx(((Number) params.get("leftHeadHeight")).intValue());
        }

        // 右侧头像参数分别处理（缩小到70%）
        if (params.containsKey("rightHeadWidth")) {
            // Right-side heads are scaled to 70% and truncated before conversion: for example 65
            // dp becomes 45.5, then 45, then 90 px at density 2.0.
            int originalRightHeadWidth = ((Number) params.get("rightHeadWidth")).intValue();
            // 缩小到70%
            double scaledWidth = originalRightHeadWidth * 0.7;
            this.rightHeadWidth = dpToPx((int) scaledWidth);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + originalRightHeadWidth + "" + scaledWidth + "" + this.rightHeadWidth + "");
        }
        if (params.containsKey("rightHeadHeight")) {
            int originalRightHeadHeight = ((Number) params.get("rightHeadHeight")).intValue();
            // 缩小到70%
            double scaledHeight = originalRightHeadHeight * 0.7;
            this.rightHeadHeight = dpToPx((int) scaledHeight);
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + originalRightHeadHeight + "" + scaledHeight + "" + this.rightHeadHeight + "");
        }

        // 右侧视图参数
        if (params.containsKey("rightViewTop")) {
            this.rightViewTop = dpToPx(((Number) params.get("rightViewTop")).intValue());
        }
        if (params.containsKey("rightViewPos")) {
            this.rightViewPos = dpToPx(((Number) params.get("rightViewPos")).intValue());
        }
    }

    /**
     * Posted when updateLayout found the container unmeasured. It reruns updateLayout once the
     * container has a size; otherwise it tries again through relayout after 200 ms, which can
     * repeat for as long as the container stays at zero size.
     */
    public final void applyLayout(PlayerLayoutContainer container) {
        int width = container.getWidth();
        int height = container.getHeight();
        if (width > 0 && height > 0) {
            Logger.info(NPStringFog.decode("") + width + "" + height + "），重新应用布局");
            updateLayout();
        } else {
            Logger.warn(NPStringFog.decode(""));
            new Handler(Looper.getMainLooper()).postDelayed(this::relayout, 200);
        }
    }

    /**
     * Alternate start path. It reads the ids, optional profile, encoder and callType keys, then
     * applies the layout params and encoder mirror config and joins. Unlike startPrivateChat it
     * neither sets started nor runs startVideoSetup.
     */
    public final void startCall(Map params) {
        // token and channelId are cast directly: a non-String value throws ClassCastException, and
        // a missing key stores null, which rejoinChannel later treats as missing parameters.
        token = (String) params.get("token");
        channelName = (String) params.get("channelId");
        Object uidValue = params.get("uid");
        // uid wins over selfUid, and with neither present selfUid becomes 0. A missing targetUid
        // sets remoteUid to 0.
        if (uidValue != null) {
            selfUid = ((Number) uidValue).intValue();
        } else {
            Object selfUidValue = params.get("selfUid");
            selfUid = selfUidValue != null ? ((Number) selfUidValue).intValue() : 0;
        }
        Object targetUidValue = params.get("targetUid");
        remoteUid = targetUidValue != null ? ((Number) targetUidValue).intValue() : 0;

        // 用户信息
        if (params.containsKey("selfName")) {
            selfName = (String) params.get("selfName");
        }
        if (params.containsKey("selfAvatarUrl")) {
            selfAvatarUrl = (String) params.get("selfAvatarUrl");
        }
        if (params.containsKey("targetName")) {
            targetName = (String) params.get("targetName");
        }
        if (params.containsKey("targetAvatarUrl")) {
            targetAvatarUrl = (String) params.get("targetAvatarUrl");
        }

        // 视频参数
        if (params.containsKey("width")) {
            encoderWidth = ((Number) params.get("width")).intValue();
        }
        if (params.containsKey("height")) {
            encoderHeight = ((Number) params.get("height")).intValue();
        }
        if (params.containsKey("fps")) {
            frameRate = ((Number) params.get("fps")).intValue();
        }

        if (params.containsKey("callType")) {
            callType = (String) params.get("callType");
            // A missing callType is stored as empty; startPrivateChat routes audio to the
            // speakerphone only for the exact value "CALL_TYPE_VIDEO".
            Logger.info(NPStringFog.decode("") + callType + NPStringFog.decode("") + "CALL_TYPE_VIDEO".equals(callType));
        } else {
            callType = "";
            Logger.warn(NPStringFog.decode(""));
        }

        parseLayoutParams(params);
        applyEncoderMirrorConfig();
        // The join result is discarded here, so a failed join is visible only through the
        // manager's own handling.
        joinChannel();
    }

    /**
     * Fallback 1 s after updateLayout switched the container to private-chat mode: if no
     * first-frame event has cleared the wait flag by then, the small window is shown anyway.
     */
    public final void showAfterModeSwitchTimeout() {
        if (waitingForSmallWindowFirstFrame && started) {
            Logger.warn(NPStringFog.decode(""));
            waitingForSmallWindowFirstFrame = false;
            syncLayout();
        }
    }

    /**
     * Schedules performRejoin 100 ms later unless the main channel is already ready on
     * channelName, in which case it only makes sure the play mode is private chat. joinInProgress
     * blocks further calls until performRejoin clears it.
     */
    public final void rejoinChannel() {
        try {
            // 频道管理器或参数为空，无法加入频道
            if (engine == null || token == null || channelName == null) {
                Logger.error("❌ 频道管理器或参数为空，无法重新加入频道");
                return;
            }

            // 检查频道加入是否正在进行中
            if (joinInProgress) {
                Logger.info("🚫 正在处理频道加入，跳过重复调用");
                return;
            }

            Logger.info("");
            // 当前频道状态
            String currentId = engine.getMainChannelName();
            boolean isReady = engine.isMainChannelReady();
            Logger.info("🎯 当前频道状态 - ID: " + currentId + NPStringFog.decode("") + isReady);
            Logger.info("" + channelName);

            // For example, ready and current "a" with target "a" means no rejoin; not ready, or
            // current "b", schedules one. channelName is non-null here because of the check above.
            if (!(isReady && channelName.equals(currentId))) {
                // 设置标志，防止重复调用
                joinInProgress = true;

                // 延迟100ms后重新加入
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    performRejoin();
                }, 100);
            } else {
                Logger.info("✅ 已在目标频道且连接正常，无需重新加入");
                // 确保播放模式为私聊模式
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    Logger.info("🎯 频道已连接，确保播放模式为私聊模式");
                    playerManager.setPlayMode(PlayMode.PRIVATE_CHAT.getValue());
                }
            }
        } catch (Exception e) {
            Logger.exception("", e);
            // 发生异常时也需要重置标志
            joinInProgress = false;
        }
    }
    
    // 容器未创建时保存的头像信息，待容器创建后应用
    public boolean avatarInfoPending = false;
    
    /**
     * Tracked locally rather than queried from the engine. resetCameraToFront reads it and sets it
     * true after a successful switch; switchCamera does not update it.
     */
    public boolean frontCamera = true;   // 默认使用前置摄像头
    
    /**
     * 首帧等待超时后显示小窗
     */
    public final void showAfterFirstFrameTimeout() {
        // Timer set by waitForFirstFrame: if the flag is still set after 1 s, the first frame is
        // treated as late and the small window is shown through syncLayout.
        if (waitingForSmallWindowFirstFrame && started) {
            Logger.warn(NPStringFog.decode(""));
            waitingForSmallWindowFirstFrame = false;
            
            syncLayout();
        }
    }
    
    /**
     * 重置摄像头到前置状态
     */
    public final void resetCameraToFront() {
        // Called at the start of endPrivateChat so the next call starts on the front camera. The
        // engine's switchCamera toggles between cameras, so it is called only when frontCamera is
        // false.
        Logger.info("[PrivateChat] \ud83d\udd04 \u91cd\u7f6e\u6444\u50cf\u5934\u4e3a\u524d\u7f6e (\u5f53\u524d: " + (frontCamera ? "" : "") + "");
        
        try {
            if (engine == null || engine.getRtcEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            // 如果当前是后置，切换为前置
            if (!frontCamera) {
                Logger.info("[PrivateChat] \ud83d\udcf7 \u5f53\u524d\u662f\u540e\u7f6e\u6444\u50cf\u5934\uff0c\u5207\u6362\u5230\u524d\u7f6e");
                // Only a 0 result updates frontCamera; on failure the flag keeps saying back
                // camera, so a later call tries again.
                int ret = engine.getRtcEngine().switchCamera();
                
                if (ret == 0) {
                    frontCamera = true;
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.error(NPStringFog.decode("") + ret);
                }
            } else {
                Logger.info(NPStringFog.decode(""));
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 应用小窗布局后等待小窗首帧事件，超时后直接显示
     */
    public final void waitForFirstFrame(PlayerLayoutContainer container) {
        // Applies the container layout and sets the wait flag; the small window is then revealed
        // by the first-frame event, or by showAfterFirstFrameTimeout after 1 s.
        container.updateLayout();
        Logger.info(NPStringFog.decode(""));
        
        // 设置等待首帧标志
        waitingForSmallWindowFirstFrame = true;
        
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd12 \u8bbe\u7f6e\u7b49\u5f85\u5c0f\u7a97\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7\uff0c\u5c0f\u7a97\u5c06\u5728\u9996\u5e27\u540e\u663e\u793a");
        new Handler(Looper.getMainLooper()).postDelayed(this::showAfterFirstFrameTimeout, 1_000);
    }
    
    /**
     * 当小窗首帧到达时显示小窗
     */
    public final void showWhenFirstFrameReady() {
        // Runs 1 s after updateLayout found the right container already visible; if no first frame
        // has arrived by then, the window is shown anyway.
        if (waitingForSmallWindowFirstFrame && started) {
            Logger.warn(NPStringFog.decode(""));
            waitingForSmallWindowFirstFrame = false;
            
            syncLayout();
        }
    }
    
    /**
     * 恢复副槽位的透明度
     */
    public final void restoreSubSlotAlpha(VideoViewSlot subSlot, View subView) {
        // Acts only in private-chat play mode. If the slot and the given view are both visible but
        // the slot's container is still partly transparent, it is made opaque and
        // onFirstFrameReceived is signalled on the slot.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null || playerManager.getPlayState() != PlayMode.PRIVATE_CHAT.getValue()) {
                return;
            }
            if (subSlot != null && subSlot.isVisible() && subView != null && subView.getVisibility() == View.VISIBLE) {
                float currentAlpha = subSlot.getContainer().getAlpha();
                    if (currentAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u6062\u590d\u526f\u69fd\u4f4dalpha: " + currentAlpha + NPStringFog.decode(""));
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived();
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 刷新小窗显示
     */
    public final void refreshSmallWindow() {
        performSwap();
    }
    
    /**
     * 立即恢复副槽位和右侧容器的alpha值
     */
    public final void restoreSubSlotAlphaImmediately() {
        // Like restoreSubSlotAlpha, but it looks up the sub slot itself through getSubSlot, needs
        // no caller view, and also makes the right container opaque when the slot was transparent.
        // setupLocalCanvas calls it after a successful bind.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null || playerManager.getPlayState() != PlayMode.PRIVATE_CHAT.getValue()) {
                return;
            }
            var videoManager = VideoViewManager.getInstance();
            if (videoManager != null) {
                // Unlike the other alpha helpers this uses getSubSlot rather than
                // normalizeSubSlot.
                var subSlot = videoManager.getSubSlot();
                if (subSlot != null && subSlot.isVisible()) {
                    
                    float currentAlpha = subSlot.getContainer().getAlpha();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udd0d restoreSubSlotAlphaImmediately - currentAlpha: " + currentAlpha);
                    
                    if (currentAlpha < 1.0f) {
                        Logger.info("" + currentAlpha + "");
                        subSlot.setContainerAlpha(1.0f);
                            subSlot.onFirstFrameReceived();
                            
                            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                            if (container != null) {
                            View videoContainer = container.getRightVideoContainer();
                            if (videoContainer != null) {
                                float containerAlpha = videoContainer.getAlpha();
                                if (containerAlpha < 1.0f) {
                                    videoContainer.setAlpha(1.0f);
                                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u540c\u65f6\u6062\u590d\u5bb9\u5668alpha: " + containerAlpha + "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * Delayed entry point for configureCanvas that does nothing once the call has stopped.
     */
    public final void configureCanvasIfStarted() {
        if (!started) return;
        
        Logger.info("");
        
        configureCanvas();
    }
    
    /**
     * 设置头像和昵称信息，容器未创建时先保存
     */
    public void setAvatarInfo(Map map) {
        // Stores whichever names and URLs are present. The head sizes are recomputed on every
        // call, from Integer values or from the defaults 120 dp (left) and 60 dp (right), so a
        // later call without size keys resets them.
        Logger.info("\ud83d\udc64 \u8bbe\u7f6e\u5934\u50cf\u4fe1\u606f: " + map);
        try {
            if (map.containsKey("selfName")) {
                selfName = (String) map.get("selfName");
            }
            if (map.containsKey("selfAvatarUrl")) {
                selfAvatarUrl = (String) map.get("selfAvatarUrl");
            }
            if (map.containsKey("targetName")) {
                targetName = (String) map.get("targetName");
            }
            if (map.containsKey("targetAvatarUrl")) {
                targetAvatarUrl = (String) map.get("targetAvatarUrl");
            }
            
            // 未给出或类型不符时使用默认尺寸
            if (map.containsKey("leftHeadWidth")) {
                Object value = map.get("leftHeadWidth");
                // Only an Integer value is accepted; a Long or Double such as 120.0 falls to the
                // default.
                leftHeadWidth = dpToPx(value instanceof Integer ? (Integer) value : 120);
            } else {
                leftHeadWidth = dpToPx(120);
            }
            if (map.containsKey("leftHeadHeight")) {
                Object value = map.get("leftHeadHeight");
                leftHeadHeight = dpToPx(value instanceof Integer ? (Integer) value : 120);
            } else {
                leftHeadHeight = dpToPx(120);
            }
            if (map.containsKey("rightHeadWidth")) {
                Object value = map.get("rightHeadWidth");
                rightHeadWidth = dpToPx(value instanceof Integer ? (Integer) value : 60);
            } else {
                rightHeadWidth = dpToPx(60);
            }
            if (map.containsKey("rightHeadHeight")) {
                Object value = map.get("rightHeadHeight");
                rightHeadHeight = dpToPx(value instanceof Integer ? (Integer) value : 60);
            } else {
                rightHeadHeight = dpToPx(60);
            }
            Logger.info("" + leftHeadWidth + "" + leftHeadHeight
                    + NPStringFog.decode("") + rightHeadWidth + "" + rightHeadHeight + "");
            
            // Without a stored container the info is kept and avatarInfoPending set;
            // setLayoutContainer applies it once a container arrives.
            if (layoutContainer == null) {
                Logger.info("PKV2-I: \ud83d\udc64 PlayerLayoutContainer\u672a\u521b\u5efa\uff0c\u4fdd\u5b58\u5934\u50cf\u4fe1\u606f\uff0c\u7b49\u5f85\u5bb9\u5668\u521b\u5efa\u540e\u5e94\u7528");
                avatarInfoPending = true;
                return;
            }
            applyAvatarInfo();
            avatarInfoPending = false;
        } catch (Exception e) {
            Logger.exception("", e);
        }
    }
    
    public final void retrySetupIfStarted() {
        if (!started) return;
        
        Logger.info("");
        
        retrySetup();
    }

    
    /**
     * 绑定引擎实例并注册firstFrame监听
     */
    public void bindEngine(ChannelManager engineIn, EventCenter eventsIn) {
        // Binds the manager and event center and subscribes to "firstFrame", routing each event to
        // handleFirstFrameEvent through dispatchEvent. A null event center leaves the binding in
        // place but subscribes nothing.
        this.engine = engineIn;
        this.bridge = eventsIn;
        
        if (eventsIn != null) {
            eventsIn.on("firstFrame", (type, data) -> dispatchEvent(type, data));
            
            Logger.info(NPStringFog.decode(""));
        }
    }
    
    /**
     * 延迟结束后显示小窗（首帧降级方案）
     */
    public final void showAfterDelay() {
        // Fires 500 ms after a main-channel first frame. The pending-task fields are cleared first
        // so a new delay can be scheduled; the window is shown only if the call is still started
        // and still waiting.
        delayedShowPending = false;
        delayHandler = null;
        delayedShowTask = null;
        if (started && waitingForSmallWindowFirstFrame) {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfac \u5ef6\u8fdf\u540e\u663e\u793a\u5c0f\u7a97\uff08\u4e3b\u9891\u9053\u9996\u5e27\u964d\u7ea7\u65b9\u6848\uff09");
            waitingForSmallWindowFirstFrame = false;
            syncLayout();
            return;
        }
        Logger.warn(NPStringFog.decode("") + started + ", waitingForSmallWindowFirstFrame: " + waitingForSmallWindowFirstFrame);
    }
    
    /**
     * 设置初始视频可见性，继承预览状态
     */
    public final void applyInitialVideoVisibility() {
        // Starts the call with local video visible exactly as it was in preview, and the remote
        // side shown. A null engine throws inside the try and is only logged.
        try {
            boolean visible = engine.isPreviewVisible();
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfaf \u8bbe\u7f6e\u521d\u59cb\u89c6\u9891\u53ef\u89c1\u6027 - \u7ee7\u627f\u9884\u89c8\u72b6\u6001: " + visible);
            setVideoVisibility(visible, true);
            Logger.info(NPStringFog.decode("") + (visible ? "" : "") + NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    public final void showSmallWindow() {
        syncLayout();
    }
    
    /**
     * 设置镜像状态，小窗已启动时立即应用
     * @return 总是返回0
     */
    public int setMirrorEnabled(boolean enabled) {
        // Returns 0 in every case. The new value is applied to the encoder at once only when
        // started; otherwise it is kept for startVideoSetup to apply.
        Logger.info(NPStringFog.decode("") + enabled + NPStringFog.decode("") + 
                 (enabled ? NPStringFog.decode("") : NPStringFog.decode("")) + "");
        
        mirrorEnabled = enabled;
        
        if (started) {
            Logger.info(NPStringFog.decode(""));
            applyMirrorConfig("\u7528\u6237\u8bbe\u7f6e\u955c\u50cf");
        } else {
            Logger.info(NPStringFog.decode(""));
        }
        
        return 0;
    }
    
    /**
     * 按视频位置设置远端视频，本地已设置时标记为设置完成
     */
    public final void setupRemoteVideo(int uid) {
        // Places the remote stream in the small window when videoPositionRight, otherwise in the
        // main view.
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            if (videoPositionRight) {
                Logger.info("");
                moveRemoteToSmallWindow(videoManager, uid);
            } else {
                Logger.info("");
                moveRemoteToLargeWindow(videoManager, uid);
            }
            // If the local canvas was already bound (SET_LOCAL_ONLY), both sides are now done, so
            // setup is marked complete with the current time, which starts retrySetup's 5 s quiet
            // period.
            if (state == CanvasState.SET_LOCAL_ONLY) {
                state = CanvasState.SET_COMPLETE;
                canvasSetTime = System.currentTimeMillis();
                Logger.info(NPStringFog.decode(""));
            }
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
        }
    }
    
    /**
     * 保存布局容器，并应用之前保存的头像信息和布局参数
     */
    public void setLayoutContainer(PlayerLayoutContainer container) {
        // Stores the container and applies work that was waiting for it: pending avatar info and,
        // once started, a canvas rebind plus the saved small-window parameters.
        layoutContainer = container;
        Logger.info("");
        if (avatarInfoPending) {
            PlayerManager playerManager = PlayerManager.getInstance();
            int mode;
            if (playerManager != null) {
                mode = playerManager.getPlayState();
            } else {
                mode = PlayMode.NONE.getValue();
            }
            // Pending info is applied in private-chat or local-preview mode, or once started, and
            // dropped otherwise; e.g. mode NONE and not started drops it with a warning. The
            // pending flag is cleared in both cases.
            if (mode != PlayMode.PRIVATE_CHAT.getValue() && mode != PlayMode.LOCAL_PREVIEW.getValue() && !started) {
                Logger.warn(NPStringFog.decode("") + mode + NPStringFog.decode(""));
            } else {
                Logger.info(NPStringFog.decode(""));
                applyAvatarInfo();
            }
            avatarInfoPending = false;
        }
        // Once the call has started, canvases are rebound for the new container, and the saved
        // small-window parameters are pushed to it only when both sizes are known.
        if (started) {
            Logger.info(NPStringFog.decode(""));
            configureCanvasIfStarted();
            if (smallVideoWidth > 0 && smallVideoHeight > 0 && container != null) {
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfaf \u5bb9\u5668\u521b\u5efa\u540e\uff0c\u5e94\u7528\u5df2\u4fdd\u5b58\u7684\u5e03\u5c40\u53c2\u6570: "
                        + smallVideoWidth + "" + smallVideoHeight);
                container.setPrivateChatLayoutParams(smallVideoWidth, smallVideoHeight, rightViewTop, rightViewPos);
            }
        }
    }

    public volatile CanvasState canvasSetupState = CanvasState.NOT_SET;

    public String selfNickname = "";
    public String selfAvatar = "";
    public String remoteNickname = "";
    public String remoteAvatar = "";
    public int centerOffset = 0;
    public int controlTop = 0;
    public int seatCount = 0;
    public volatile boolean isRemoteUserJoined = false;
    public boolean isMirror = true;
    /**
     * Set by startPrivateChat, and by configureCanvas, when the player was in local-preview mode.
     * While it is true, local video stays in the main view until the remote user joins;
     * moveRemoteToLargeWindow and rebindCanvasDelayed clear it after migrating.
     */
    public volatile boolean isFromPreviewMode = false;

    public final AtomicBoolean modeSwitchRunning = new AtomicBoolean(false);

    /**
     * 100ms延迟后重新绑定视频画布
     *
     * 非预览模式且Canvas已SET_COMPLETE时跳过，防止重复绑定
     */
    public final void rebindCanvasDelayed() {
        // isFromPreviewMode=false + SET_COMPLETE → 跳过重复绑定
        if (!isFromPreviewMode && state == CanvasState.SET_COMPLETE) {
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 100ms延迟回调：Canvas已设置完成(isFromPreviewMode=false, state=SET_COMPLETE)，跳过重复的clear+re-setup");
            return;
        }

        // Past the guard: either coming from preview, or the canvas is not yet complete.
        Logger.info("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");

        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                if (engine != null && engine.getEngine() != null) {
                    // 重新设置本地视频画布
                    try {
                        // Unbinding the local canvas with a null view frees the main view before
                        // local video is attached to the small window.
                        VideoCanvas localCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                        engine.getEngine().setupLocalVideo(localCanvas);
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.error(NPStringFog.decode("") + e.getMessage());
                    }

                    // Local video moves to the small window before the position flags are reset
                    // and the remote stream takes the main view.
                    attachPrivateChatVideo(videoViewManager, false);

                    // The flags are reset before moveRemoteToLargeWindow runs, so that call takes
                    // its direct path instead of migrating local video again.
                    isFromPreviewMode = false;
                    videoPositionRight = false;
                    PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                    if (container != null) {
                        container.setVideoPositionRight(false);
                    }
                    // Binds the remote stream to the main view now that local video has left it.
                    moveRemoteToLargeWindow(videoViewManager, remoteUid);
                }
            }

            Logger.info(NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * All-in-one setup from one parameter map. It reads dp layout values, profile strings and
     * targetUid, positions the small window directly, switches the container to private-chat mode,
     * stores everything in pixels, marks the call started, then triggers display and remote
     * binding.
     */
    public void applyPrivateChatParams(Map params) {
        Logger.info("");
        Logger.info(NPStringFog.decode("") + params.toString());

        try {
            // 1. 提取参数（单位都是dp，不是px！）
            double smallW = getDoubleOrDefault(params, "smallW", 182.0);
            // Missing or non-numeric keys fall back to a 182x308 dp small window at top 200 dp
            // with a 20 dp right margin.
            double smallH = getDoubleOrDefault(params, "smallH", 308.0);
            double rightViewTop = getDoubleOrDefault(params, "rightViewTop", 200.0);
            double rightViewPos = getDoubleOrDefault(params, "rightViewPos", 20.0);

            // Missing or non-String values become empty strings, and they overwrite the stored
            // profile fields below; unlike setAvatarInfo, absent keys do not keep the old values.
            String selfName = getStringOrDefault(params, "selfName", "");
            String selfAvatarUrl = getStringOrDefault(params, "selfAvatarUrl", "");
            String targetName = getStringOrDefault(params, "targetName", "");
            String targetAvatarUrl = getStringOrDefault(params, "targetAvatarUrl", "");

            // 远程用户信息
            int targetUid = getIntOrDefault(params, "targetUid", 0);

            Logger.info(NPStringFog.decode("") + smallW + "" + smallH + NPStringFog.decode("") + rightViewTop + "" + rightViewPos + "");
            Logger.info(NPStringFog.decode("") + selfName + NPStringFog.decode("") + targetName + "" + targetUid + "");

            // 2. 触发布局更新
            PlayerManager mgr = PlayerManager.getInstance();
            PlayerVideoView player = (mgr != null) ? mgr.getPlayer() : null;

            // Without a player or container, the layout steps are skipped, but the values are
            // still stored and started is still set below.
            if (player != null) {
                PlayerLayoutContainer container = player.getLayoutContainer();
                if (container != null) {
                    Logger.info(NPStringFog.decode(""));

                    // 将dp转换为px
                    int smallWPx = dpToPx((int) smallW);
                    int smallHPx = dpToPx((int) smallH);
                    int rightViewTopPx = dpToPx((int) rightViewTop);
                    int rightViewPosPx = dpToPx((int) rightViewPos);

                    Logger.info("" + smallW + "" + smallWPx + "px, smallH=" + smallH + "" + smallHPx + "");

                    // 设置连麦参数到容器
                    container.setPrivateChatLayoutParams(smallWPx, smallHPx, rightViewTopPx, rightViewPosPx);

                    // 直接设置小窗口初始位置（避免从全屏跳动）
                    View currentRightContainer = container.getRightVideoContainer();
                    if (currentRightContainer != null) {
                        Logger.info("PKV2-I: [PrivateChat] 🎯 设置小窗口位置，避免跳动");

                        // 获取父容器宽度
                        int containerWidth = container.getWidth();
                        // Before the first measure the container width is 0, so the screen width
                        // stands in. E.g. width 1080, small window 364 px and margin 40 px give x
                        // = 1080 - 364 - 40 = 676, with y = rightViewTop in pixels.
                        if (containerWidth <= 0) {
                            // 容器尺寸未初始化时使用屏幕宽度
                            containerWidth = container.getContext().getResources().getDisplayMetrics().widthPixels;
                            Logger.info("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                        }

                        // 计算右侧竖排预留位置
                        float targetX = containerWidth - smallWPx - rightViewPosPx;
                        float targetY = rightViewTopPx;

                        // The window is placed before the mode switch below, so it appears at its
                        // final spot instead of jumping there.
                        currentRightContainer.setX(targetX);
                        currentRightContainer.setY(targetY);
                        Logger.info(NPStringFog.decode("") + targetX + "" + targetY);
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                    }

                    // 切换到连麦模式
                    container.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            // 3. 保存参数（px单位）
            this.selfName = selfName;
            this.selfAvatarUrl = selfAvatarUrl;
            this.targetName = targetName;
            this.targetAvatarUrl = targetAvatarUrl;
            // dp转换为px
            this.smallVideoWidth = dpToPx((int) smallW);
            // (int) truncates the dp before conversion: 182.7 becomes 182 and then 364 px at
            // density 2.0. The stored values match what was passed to the container above.
            this.smallVideoHeight = dpToPx((int) smallH);
            this.rightViewTop = dpToPx((int) rightViewTop);
            this.rightViewPos = dpToPx((int) rightViewPos);
            Logger.info("PKV2-I: [PrivateChat] 🔧 dp转换后参数: smallW=" + smallVideoWidth + "px, smallH=" + smallVideoHeight + "px, rightViewTop=" + this.rightViewTop + "px, rightViewPos=" + this.rightViewPos + "");

            // 4. 应用布局参数
            applyAvatarInfo();

            // 5. 记录开始时间
            if (!started) {
                // started and startTime are set only on the first call; later calls refresh the
                // parameters without restarting the timer that endPrivateChat checks.
                started = true;
                startTime = System.currentTimeMillis();
                Logger.info(NPStringFog.decode("") + startTime);
            }

            // 6. 参数设置后再触发小窗口显示
            if (player != null) {
                PlayerLayoutContainer container = player.getLayoutContainer();
                if (container != null && smallVideoWidth > 0 && smallVideoHeight > 0) {
                    Logger.info("PKV2-I: [PrivateChat] 🎯 参数设置完成，触发显示小窗口");
                    // Posted so the container lays out and applies the video layout after the
                    // parameters above are in place; skipped while either size is 0.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        container.updateLayout();
                        container.applyVideoLayout();
                    });
                }
            }

            // 7. 主动绑定远程用户视频流
            if (targetUid != 0 && remoteUserJoined) {
                // Canvas已设置完成则跳过重复绑定
                if (state == CanvasState.SET_COMPLETE) {
                    // A complete canvas already shows the remote stream, so binding again would
                    // only tear it down and rebuild it.
                    Logger.info("PKV2-FIX: [PrivateChat] 🛡️ Canvas已设置完成(SET_COMPLETE)，跳过setVideoArgs中的重复绑定");
                } else {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔥 检测到远程用户已加入，强制触发视频流绑定");
                    Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
                    Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + state);

                    // Binds to the main view whatever videoPositionRight says;
                    // moveRemoteToLargeWindow itself moves local video to the small window first
                    // when needed.
                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                    if (videoViewManager != null) {
                        Logger.info("");
                        moveRemoteToLargeWindow(videoViewManager, targetUid);
                    } else {
                        Logger.error(NPStringFog.decode(""));
                    }
                }
            } else {
                if (targetUid != 0) {
                    Logger.info(NPStringFog.decode(""));
                    Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);

                    // 延迟检查并触发绑定（防止回调丢失）
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // If the join callback has not arrived yet, this checks again in 500 ms;
                        // applyFallbackBinding binds only if the user has joined by then.
                        applyFallbackBinding(targetUid);
                    }, 500);
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            }

            // 8. 一体化视频参数设置完成
            Logger.info("PKV2-I: [PrivateChat] 🎬 一体化视频参数设置完成");

            // 9. 延迟重新应用视频显示
            if (player != null) {
                PlayerLayoutContainer container = player.getLayoutContainer();
                if (container != null && container.getCurrentMode() == PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                    // 300 ms later, visibility is set again from isVideoAllowed and
                    // remoteCameraEnabled, but only if the container is in private-chat mode now.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        reapplyVideoVisibility(container);
                    }, 300); // 延迟300ms
                }
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 处理远程摄像头开关状态变化
     */
    public final void onRemoteCameraChanged(boolean enabled, int uid) {
        // Posted by onRemoteVideoStateChanged on a change. When the camera turns off, avatars are
        // re-applied so the placeholder has a name and picture; then a startTarVideo or
        // stopTarVideo event is sent and visibility is recomputed.
        try {
            // 远程摄像头关闭时确保头像信息已设置
            if (!enabled && PlayerLayoutContainer.getCurrentInstance() != null
                    && (targetName != null || targetAvatarUrl != null)) {
                Logger.info("[PrivateChat] 🔧 远程摄像头关闭，确保头像信息已设置 - 对方名字: "
                        + targetName + NPStringFog.decode("") + targetAvatarUrl
                        + NPStringFog.decode(""));
                applyAvatarInfo();
            }

            // 更新视频流状态
            setVideoStream(uid, enabled);

            // 刷新UI
            refreshUiForCurrentState();

        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    /**
     * 应用镜像配置
     */
    public final void applyMirrorConfig(String reason) {
        // Same encoder rebuild as applyEncoderMirrorConfig, then a check of the slot that holds
        // local video. The valueOf call sits outside any try here, so an unmatched frameRate
        // throws out of this method.
        if (engine == null || engine.getEngine() == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 本地摄像头镜像：由isMirror控制
        VideoEncoderConfiguration.MIRROR_MODE_TYPE cameraMirrorMode = mirrorEnabled
            ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
            : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

        // 1. 设置本地摄像头镜像输出参数
        VideoEncoderConfiguration encoderConfig =
            new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(encoderWidth, encoderHeight),
                VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                cameraMirrorMode
            );

        // The result code is kept for the log and the final check; the slot check below runs
        // whatever it is.
        int encoderResult = engine.getEngine().setVideoEncoderConfiguration(encoderConfig);

        // 2. 检查当前本地视频所在的Slot
        try {
            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm != null) {
                // Local video sits in main_0 when videoPositionRight and in sub_0 otherwise. The
                // lookup only checks that this slot's TextureView exists and changes nothing.
                String targetSlotId = videoPositionRight ? "main_0" : "sub_0";
                VideoViewSlot slot = vvm.findSlot(targetSlotId);

                if (slot != null) {
                    if (slot.ensureAndGetTextureView() != null) {
                        Logger.info("");
                        Logger.info("[PrivateChat] 💡 使用SDK默认镜像行为: slotId=" + targetSlotId + NPStringFog.decode(""));
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                    }
                } else {
                    Logger.warn("[PrivateChat] ⚠️ Slot " + targetSlotId + NPStringFog.decode(""));
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        // 日志输出
        String canvasMirrorText = (cameraMirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED) ? "DISABLED" : "ENABLED";
        boolean mirror = mirrorEnabled;
        String canvasRenderText = mirror ? "" : "";
        Logger.info("[PrivateChat] 🔄 镜像设置: 摄像头=" + (mirror ? "" : "") + ", Canvas=" + (!mirror ? "AUTO" : "ENABLED")
                + NPStringFog.decode("") + canvasRenderText + NPStringFog.decode("")
                + canvasMirrorText + NPStringFog.decode("") + reason
                + NPStringFog.decode("") + encoderResult + "");

        // Only logs the outcome; a nonzero encoder result leaves mirrorEnabled as set.
        if (encoderResult != 0) {
            Logger.error(NPStringFog.decode("") + encoderResult);
        } else {
            Logger.info(NPStringFog.decode(""));
        }
    }
    public final AtomicBoolean canvasBound = new AtomicBoolean(false);

    /**
     * Runs 100 ms after rejoinChannel set joinInProgress. A null engine here ends in the catch
     * below, which also clears joinInProgress.
     */
    public final void performRejoin() {
        try {
            String currentMainChannel;
            boolean isMainChannelReady;
            
            // 1. 获取当前状态
            currentMainChannel = engine.getMainChannelName();
            isMainChannelReady = engine.isMainChannelReady();

            Logger.info("");
            Logger.info(NPStringFog.decode("") + currentMainChannel);
            Logger.info(NPStringFog.decode("") + channelName);
            Logger.info(NPStringFog.decode("") + isMainChannelReady);

            // Already on the target channel and ready: the in-progress flag is cleared and no join
            // is made, so the existing channel object is kept.
            if (isMainChannelReady && channelName != null && channelName.equals(currentMainChannel)) {
                Logger.info(NPStringFog.decode(""));
                Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                // 重置joinInProgress标志
                joinInProgress = false;
                return;
            }
            if (engine.isMainChannelReady() &&
                    channelName.equals(engine.getMainChannelName())) {
                // mainChannel已经在正确的频道上，不要重复操作
                Logger.info(NPStringFog.decode(""));
                return;
            }

            // mainChannel需要加入新频道
            Logger.info("🎯 需要加入频道: " + channelName);
            // Joins as broadcaster with the stored credentials; the result decides which branch
            // below runs.
            int result = engine.joinMainChannel(channelName, token, selfUid, ChannelSession.ClientRole.BROADCASTER);
            
            // Each outcome of the join below clears joinInProgress, so a later rejoinChannel can
            // run again.
            if (result == 0) {
                Logger.info("✅ 重新加入频道成功");
                
                // 重新加入后同步设置播放模式
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    Logger.info("🎯 重新加入后设置播放模式为私聊模式");
                    playerManager.setPlayMode(PlayMode.PRIVATE_CHAT.getValue());
                }
                
                // 加入成功，重置标志
                joinInProgress = false;
                
            } else if (result == -Constants.ERR_JOIN_CHANNEL_REJECTED) {
                // The constant is negated before the comparison, so a return equal to its negative
                // value selects this branch.
                Logger.error("");
                Logger.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                Logger.error("");
                
                // 加入失败，重置标志
                joinInProgress = false;
                
            } else {
                Logger.error("" + result);
                
                // 重置标志
                joinInProgress = false;
            }
            
        } catch (Exception e) {
            Logger.exception("", e);
            
            // 异常情况下重置标志
            joinInProgress = false;
            Logger.debug("");
        }
    }
    
    /**
     * 设置视频可见性
     * @param localVideoVisible 是否显示本地视频
     * @param remoteVideoVisible 是否显示远端视频
     */
    public void setVideoVisibility(boolean localVideoVisible, boolean remoteVideoVisible) {
        // Thin forwarder to the current container; with no container the request is dropped, not
        // queued.
        Logger.info("👁️ 设置视频可见性 - 本地: " + localVideoVisible + NPStringFog.decode("") + remoteVideoVisible);
        
        try {
            // 通过PlayerLayoutContainer实例设置视频可见性
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.setVideoVisible(localVideoVisible, remoteVideoVisible);
                Logger.info("✅ 视频可见性设置已传递到布局容器");
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
            
        } catch (Exception e) {
            Logger.error("❌ 设置视频可见性失败: " + e.getMessage());
        }
    }
    

    /**
     * The event name is ignored; bindEngine subscribes only to "firstFrame", so every payload goes
     * to handleFirstFrameEvent.
     */
    public final void dispatchEvent(String eventName, Object eventData) {
        // 处理事件
        handleFirstFrameEvent(eventData);
    }

    
    /**
     * Clearing the flag also cancels any pending 500 ms fallback show so it cannot fire later.
     */
    public void setWaitingForSmallWindowFirstFrame(boolean waiting) {
        this.waitingForSmallWindowFirstFrame = waiting;
        
        if (!waiting) {
            cancelPendingShow();
        }
    }
    
    /**
     * 延迟保底：远端用户已加入时把其视频绑定到大窗
     */
    public final void applyFallbackBinding(int finalTargetUid) {
        // Delayed check from applyPrivateChatParams: binds the remote stream to the main view only
        // if the join has been seen by now and the uid is nonzero.
        if (remoteUserJoined && finalTargetUid != 0) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.info("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + finalTargetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            
            // 获取VideoViewManager实例
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                moveRemoteToLargeWindow(videoViewManager, finalTargetUid);
            } else {
                Logger.error(NPStringFog.decode(""));
            }
        } else {
            Logger.warn(NPStringFog.decode("") + finalTargetUid + ", isRemoteUserJoined=" + remoteUserJoined + "");
        }
    }
    
    /**
     * 设置本地视频到主窗口（带Surface检测）
     */
    public final void setupLocalVideoToMainView(VideoViewManager videoViewManager) {
        // Binds local video to the main TextureView. With the surface ready, setupLocalCanvas runs
        // now; otherwise a one-shot listener and a 200 ms timeout race, and canvasBound makes sure
        // only one of them binds.
        try {
            // 获取mainChannel对象
            ChannelManager channelManager = engine;
            if (channelManager == null) {
                channelManager = ChannelManager.getInstance();
            }
            
            // 检查用户摄像头状态
            boolean isUserCameraOn = true;
            if (channelManager != null) {
                // isVideoAllowed decides between a real canvas and an empty one; without a
                // manager, the camera is taken to be on.
                isUserCameraOn = channelManager.isVideoAllowed();
            }
            
            Logger.info("[PrivateChat] 📺 设置本地视频到大窗口，用户摄像头状态: " + isUserCameraOn);
            
            // 1. 获取TextureView实例
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 2. 检查TextureView的Surface是否已准备好
            if (!mainTextureView.isAvailable()) {
                Logger.warn(NPStringFog.decode(""));
                
                // 使用SurfaceTextureListener异步设置Canvas
                final boolean isUserCameraOnCopy = isUserCameraOn;

                
                // 设置SurfaceTextureListener
                class PrivateChatSurfaceListener implements TextureView.SurfaceTextureListener {

                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraOn) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        setupLocalCanvas(manager, cameraOn);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                        // 防重入
                        if (!canvasBound.compareAndSet(false, true)) {
                            Logger.info(NPStringFog.decode(""));
                            return;
                        }
                        
                        // Reached only by whichever of the listener and the timeout flips
                        // canvasBound first; the other sees true and returns.
                        Logger.info(NPStringFog.decode("") + width + "" + height + NPStringFog.decode(""));
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                        
                        // 释放启动守卫
                        waitingForMainSurface.set(false);
                        
                        // 移除监听器
                        mainTextureView.setSurfaceTextureListener(null);
                        
                        // 在主线程执行Canvas设置
                        new Handler(Looper.getMainLooper()).post(() -> {
                            setupOnMainThread(videoViewManager, isUserCameraOnCopy);
                        });
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                        Logger.info(NPStringFog.decode("") + width + "" + height);
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                        Logger.info(NPStringFog.decode(""));
                        
                        // 释放启动守卫
                        waitingForMainSurface.set(false);
                        
                        // Returning true lets TextureView release the SurfaceTexture; the start
                        // guard is dropped as well, so the timeout check gives up.
                        return true; // 返回true表示Surface将被释放
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture st) {
                        // 渲染更新，不需要处理
                    }
                }
                // 设置监听器
                waitingForMainSurface.set(true);
                // canvasBound is reset before the listener is installed so this wait starts fresh;
                // expectedHash lets the timeout tell whether the main view was replaced in the
                // meantime.
                canvasBound.set(false);
                int expectedHash = mainTextureView.hashCode();

                mainTextureView.setSurfaceTextureListener(new PrivateChatSurfaceListener());

                // 保底超时（200ms）
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> {
                            // Fallback in case the surface callback never comes;
                            // checkSurfaceTimeout rechecks all conditions before binding.
                            checkSurfaceTimeout(videoViewManager, expectedHash, isUserCameraOnCopy);
                        }, 200);

                
            } else {
                // 3. Surface已经准备好，直接设置Canvas
                waitingForMainSurface.set(false);
                // Surface ready: marked as bound so the timeout from an earlier wait returns at
                // its compareAndSet and does not bind twice.
                canvasBound.set(true);
                setupLocalCanvas(videoViewManager, isUserCameraOn);
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 重新应用视频可见性设置
     */
    public final void reapplyVideoVisibility(PlayerLayoutContainer container) {
        // Delayed step from applyPrivateChatParams: visibility is recomputed from isVideoAllowed
        // and isRemoteCameraEnabled, with the local side taken as on when no manager is bound.
        try {
            // 重新获取参数并应用
            ChannelManager channelManager = getChannelManager();
            boolean isUserCameraOn = true;
            if (channelManager != null) {
                isUserCameraOn = channelManager.isVideoAllowed();
            }
            
            boolean isRemoteCameraOn = isRemoteCameraEnabled();
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + isUserCameraOn + NPStringFog.decode("") + isRemoteCameraOn);
            container.setVideoVisible(isUserCameraOn, isRemoteCameraOn);
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 用 mainChannel 的 engine 设置本地画布
     */
    public final void setupLocalCanvas(VideoViewManager videoViewManager, boolean isUserCameraOn) {
        // Overload used by the main-view path. With the camera on, it binds the main TextureView
        // and starts preview, making the view visible at Z 10 only when both calls return 0; with
        // the camera off, it binds a null view and hides the TextureView but leaves preview
        // running.
        try {
            // 1. 获取当前大窗TextureView
            View mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 2. 获取mainChannel的Engine
            ChannelManager channelManager = engine;
            if (channelManager == null || channelManager.getEngine() == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 3. 根据用户摄像头状态决定是否显示本地视频
            if (isUserCameraOn) {
                Logger.info("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

                // 4. 设置本地视频画布
                VideoCanvas localCanvas = new VideoCanvas(mainTextureView, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                int setupResult = engine.getEngine().setupLocalVideo(localCanvas);

                // 5. 启动预览
                int startPreviewResult = engine.getEngine().startPreview();

                // Both calls must succeed before the view is raised; on failure the view keeps its
                // current visibility and only the codes are logged.
                if (setupResult == 0 && startPreviewResult == 0) {
                    // 确保TextureView可见并带有正确的Z轴顺序
                    mainTextureView.setVisibility(View.VISIBLE);
                    mainTextureView.setZ(10.0f); // 确保本地视频在前景

                    Logger.info(NPStringFog.decode("") + setupResult + ", startPreview: " + startPreviewResult);
                    Logger.info("PKV2-DIAG: [PrivateChat] 📡 本地视频推流状态: 已启动，对方应该能看到我方画面");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 视频参数: TextureView可见=" + (mainTextureView.getVisibility() == View.VISIBLE) + 
                              ", Width=" + mainTextureView.getWidth() + ", Height=" + mainTextureView.getHeight());
                } else {
                    Logger.error(NPStringFog.decode("") + setupResult + ", startPreview: " + startPreviewResult);
                    Logger.error(NPStringFog.decode(""));
                }

            } else {
                // The empty canvas keeps preview alive, so turning the camera back on only needs a
                // new bind.
                Logger.info("[PrivateChat] 🚫 用户摄像头关闭，设置空画布");
                
                // 设置空画布（不停止预览，支持后续重新打开）
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                int setupResult = engine.getEngine().setupLocalVideo(emptyCanvas);
                
                // 隐藏TextureView避免显示残留内容
                mainTextureView.setVisibility(View.INVISIBLE);
                
                // 注意：不调用 engine.stopPreview()，这样后续可以重新启动预览
                Logger.info(NPStringFog.decode("") + setupResult);
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Surface超时检查
     */
    public final void checkSurfaceTimeout(VideoViewManager videoViewManager,
                                     int expectedHash,
                                     boolean cameraOn) {

        // ① 生命周期检查
        if (!waitingForMainSurface.get()) {
            // 200 ms fallback for setupLocalVideoToMainView. It gives up if the listener already
            // handled the surface, if the call stopped, if local video no longer belongs in the
            // main view, or if the main view was replaced; otherwise it binds even when the
            // surface is still unavailable.
            Logger.info(NPStringFog.decode(""));
            return;
        }

        // Claims canvasBound, so the listener returns without binding if it fires later.
        if (!canvasBound.compareAndSet(false, true)) {
            Logger.info(NPStringFog.decode(""));
            return;
        }


        // ② Phase 检查
        if (!started) {
            Logger.info(NPStringFog.decode(""));
            waitingForMainSurface.set(false);
            return;
        }

        // ③ 位置检查
        if (!videoPositionRight) {
            // videoPositionRight false means local video now belongs in the small window, so
            // binding it to the main view would be out of date.
            Logger.info(NPStringFog.decode(""));
            waitingForMainSurface.set(false);
            return;
        }

        // ④ View 检查
        TextureView view = videoViewManager.getMainTextureView();
        // hashCode is compared with the value captured when waiting began, to tell whether the
        // main TextureView is still the same view.
        if (view == null || view.hashCode() != expectedHash) {
            Logger.info(NPStringFog.decode(""));
            waitingForMainSurface.set(false);
            return;
        }

        // 清理守卫
        waitingForMainSurface.set(false);
        // The listener is removed before binding so a late surface callback cannot bind a second
        // time.
        view.setSurfaceTextureListener(null);


        // setupLocalCanvas runs either way; with no surface it sets up its own wait where needed.
        if (!view.isAvailable()) {
            Logger.warn(NPStringFog.decode(""));
        } else {
            Logger.info("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
        }

        setupLocalCanvas(videoViewManager, cameraOn);
    }

    public boolean modeFlag = false;

    public volatile boolean _isShowingSmallWindow = false;

    /**
     * 将私聊视频画面挂到右侧视频容器中，并绑定私聊 TextureView。
     */
    public final void attachPrivateChatVideo(VideoViewManager manager, boolean skipContainerCheck) {
        // Puts local video in the small window. It runs updateLayout if the right container is
        // missing, unmeasured or hidden, moves the sub slot view and the TextureView's wrapper
        // into the right container, then binds the TextureView once it has a nonzero size.
        String separator = NPStringFog.decode("");
        try {
            Logger.info(""
                    + skipContainerCheck + "");
            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
            // skipContainerCheck true, as passed by setLocalVideoEnabled, skips the layout check
            // and goes straight to re-parenting and binding.
            if (!skipContainerCheck) {
                if (currentInstance != null) {
                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int width = rightVideoContainer.getWidth();
                        int height = rightVideoContainer.getHeight();
                        int visibility = rightVideoContainer.getVisibility();
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("");
                        } else {
                            Logger.info("");
                            updateLayout();
                        }
                    } else {
                        Logger.info("");
                        updateLayout();
                    }
                } else {
                    Logger.info("");
                    updateLayout();
                }
            } else {
                Logger.info("");
            }

            // 把副屏槽位的视图移入右侧容器
            if (currentInstance != null) {
                try {
                    // The sub slot's container is moved full-size into the right container if it
                    // lives elsewhere; the layout request is posted to the next frame.
                    VideoViewSlot slot = manager.normalizeSubSlot();
                    if (slot != null) {
                        View slotView = slot.getContainer();
                        if (slotView != null) {
                            FrameLayout rightVideoContainer = currentInstance.getRightVideoContainer();
                            ViewParent parent = slotView.getParent();
                            boolean attached = parent == rightVideoContainer;
                            if (!attached && rightVideoContainer != null) {
                                Logger.warn(NPStringFog.decode("")
                                        + (parent != null ? parent.getClass().getSimpleName() : ""));
                                Logger.warn("");
                                if (parent instanceof ViewGroup) {
                                    ((ViewGroup) parent).removeView(slotView);
                                    Logger.info("");
                                }
                                rightVideoContainer.addView(slotView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                Logger.info(NPStringFog.decode(""));
                                rightVideoContainer.post(() -> {
                                    rightVideoContainer.requestLayout();
                                    Logger.info(NPStringFog.decode(""));
                                });
                            } else if (attached) {
                                Logger.info(NPStringFog.decode(""));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("")
                            + e.getMessage());
                }
            }

            // The private-chat small TextureView is the local video target; without it nothing is
            // bound and only errors are logged.
            TextureView textureView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            if (textureView != null) {
                Logger.info("");
                Logger.info("" + textureView.hashCode());
                Logger.info(NPStringFog.decode("")
                        + textureView.getWidth() + "" + textureView.getHeight());
                Logger.info(NPStringFog.decode("")
                        + visibilityName(textureView.getVisibility()));
                // The TextureView's direct parent, its wrapper, is moved too, because it can sit
                // in a different container from the slot view handled above.
                ViewParent parent = textureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup wrapper = (ViewGroup) parent;
                    Logger.info(""
                            + wrapper.getClass().getSimpleName() + NPStringFog.decode("")
                            + visibilityName(wrapper.getVisibility()) + NPStringFog.decode("") + wrapper.getWidth()
                            + "" + wrapper.getHeight());
                    ViewParent wrapperParent = wrapper.getParent();
                    if (currentInstance != null) {
                        ViewGroup rightVideoContainer = currentInstance.getRightVideoContainer();
                        if (wrapperParent != rightVideoContainer && rightVideoContainer != null) {
                            Logger.warn(NPStringFog.decode("")
                                    + (wrapperParent != null ? wrapperParent.getClass().getSimpleName() : ""));
                            if (wrapperParent instanceof ViewGroup) {
                                ((ViewGroup) wrapperParent).removeView(wrapper);
                            }
                            rightVideoContainer.addView(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
                if (currentInstance != null) {
                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int width = rightVideoContainer.getWidth();
                        int height = rightVideoContainer.getHeight();
                        int visibility = rightVideoContainer.getVisibility();
                        Logger.info(""
                                + visibilityName(visibility) + NPStringFog.decode("") + width + "" + height);
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
                // 尚未完成布局：等布局完成后再绑定，并延迟复查一次
                if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
                    Logger.warn(NPStringFog.decode(""));
                    Logger.info(NPStringFog.decode(""));
                    // Waits for the first layout with a positive size, then removes itself and
                    // binds; the 500 ms check below binds anyway if the view still has no size.
                    textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            Logger.info(NPStringFog.decode("")
                                    + newWidth + "" + newHeight);
                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info(NPStringFog.decode("")
                                        + newWidth + "" + newHeight);
                                textureView.removeOnLayoutChangeListener(this);
                                Logger.info(NPStringFog.decode(""));
                                bindTextureView(textureView);
                            }
                        }
                    });
                    // Fallback bind after 500 ms; it returns without doing anything if the view
                    // has a size by then.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> bindTextureViewIfNotLaidOut(textureView), 500L);
                    return;
                }
                // Binding comes before the alpha fix so the view is already connected when it
                // becomes opaque.
                bindTextureView(textureView);
                // 画面透明时恢复为不透明
                try {
                    // In private-chat mode, a visible sub slot that is still transparent is made
                    // opaque, together with the right container, so the bound video is not hidden.
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null && playerManager.getPlayState() == PlayMode.PRIVATE_CHAT.getValue()) {
                        VideoViewSlot slot = manager.normalizeSubSlot();
                        if (slot != null && slot.isVisible()) {
                            float alpha = slot.getContainer().getAlpha();
                            if (alpha < 1.0F) {
                                Logger.info(""
                                        + alpha + "");
                                slot.setContainerAlpha(1.0F);
                                slot.onFirstFrameReceived();
                                if (currentInstance != null) {
                                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                                    if (rightVideoContainer != null) {
                                        float containerAlpha = rightVideoContainer.getAlpha();
                                        if (containerAlpha < 1.0F) {
                                            rightVideoContainer.setAlpha(1.0F);
                                            Logger.info(""
                                                    + containerAlpha + "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("")
                            + e.getMessage());
                }
            } else {
                Logger.error(NPStringFog.decode(""));
                Logger.error(NPStringFog.decode(""));
            }
            // Diagnostics only: logs availability, size, visibility and alpha of the TextureView
            // and its parent without changing them.
            if (textureView != null) {
                boolean available = textureView.isAvailable();
                int visibility = textureView.getVisibility();
                float alpha = textureView.getAlpha();
                Logger.info(NPStringFog.decode(""));
                Logger.info(""
                        + available + separator + textureView.getWidth() + "" + textureView.getHeight()
                        + NPStringFog.decode("") + visibilityName(visibility) + "" + alpha);
                ViewParent parent = textureView.getParent();
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    Logger.info(""
                            + visibilityName(parentView.getVisibility()) + "" + parentView.getAlpha() + separator
                            + parentView.getWidth() + "" + parentView.getHeight());
                }
                if (!available) {
                    Logger.warn(NPStringFog.decode(""));
                }
                if (visibility != View.VISIBLE) {
                    Logger.warn(NPStringFog.decode("")
                            + visibilityName(visibility));
                }
                if (alpha < 1.0F) {
                    Logger.warn(NPStringFog.decode("")
                            + alpha);
                }
                Logger.info(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fallback 500 ms after attachPrivateChatVideo. It returns if layout gave the view a size,
     * since the layout listener binds in that case; otherwise it binds anyway.
     */
    public final void bindTextureViewIfNotLaidOut(TextureView view) {
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            return; // 已完成布局
        }
        Logger.warn(NPStringFog.decode(""));
        bindTextureView(view);
    }
    public String peerName = "";

    /**
     * 启动视频设置流程
     */
    public final void startVideoSetup() {
        // Runs once after joining. It sets private-chat play mode before enabling video, applies
        // the encoder config with mirror, enables local video and audio according to the manager's
        // saved switches, and starts preview and publishing in the foreground. It then configures
        // canvases, sets the remote uid on the player and checks the channel.
        String suffix = NPStringFog.decode("");
        // 引擎不可用时跳过设置
        if (engine == null || engine.getRtcEngine() == null) {
            Logger.error("");
            return;
        }
        try {
            // 在 enableVideo() 之前设置播放器模式
            Logger.info("");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("");
                playerManager.setPlayMode(PlayMode.PRIVATE_CHAT.getValue());
            }

            // Video must be enabled on the engine before the encoder configuration and local video
            // calls below.
            engine.getRtcEngine().enableVideo();

            // 创建VideoEncoderConfiguration，设置镜像模式
            VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode = mirrorEnabled ?
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED :
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

            VideoEncoderConfiguration videoConfig = new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(encoderWidth, encoderHeight),
                VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                mirrorMode
            );

            // 设置视频编码配置（包含镜像设置）
            int configResult = engine.getRtcEngine().setVideoEncoderConfiguration(videoConfig);
            String cameraStatus = mirrorEnabled ? "" : "";
            String mirrorStatus = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED ? "ENABLED" : "DISABLED";
            Logger.info("🎥 私聊初始化 - 摄像头=" + cameraStatus + NPStringFog.decode("") + mirrorStatus + NPStringFog.decode("") + configResult);

            // The manager's saved switch decides whether capture and preview start; with it off,
            // no preview is started.
            boolean videoEnabled = engine.isVideoEnabled();
            Logger.info("" + videoEnabled + suffix);

            // 根据videoEnabled状态设置本地视频
            /** 检查应用后台状态，后台时先mute视频流 */
            boolean isAppBackground = FlutterPlayerKitV2Plugin.isInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (isAppBackground ? "" : ""));
            // In the background the local stream is muted before capture is enabled, so no camera
            // frames are published while the app is hidden; the mute is repeated after preview.
            if (isAppBackground) {
                engine.getRtcEngine().muteLocalVideoStream(true);
                Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，预先mute视频流");
            }
            int enableResult = engine.getRtcEngine().enableLocalVideo(videoEnabled);
            Logger.info("PKV2-DIAG: [PrivateChat] 📹 enableLocalVideo(" + videoEnabled + NPStringFog.decode("") + enableResult);

            if (videoEnabled) {
                Logger.info("PKV2-DIAG: [PrivateChat] 🎥 视频开启状态，启动预览推流 - startPreview()结果: " + engine.getRtcEngine().startPreview());
                /** startPreview后确保视频流未被mute，应用后台状态跳过publish操作 */
                if (!isAppBackground) {
                    /** 确保mediaOptions.publishCameraTrack=true */
                    try {
                        // Re-publishes camera and microphone tracks and clears any local video
                        // mute, so the peer receives video even if an earlier step had turned it
                        // off.
                        ChannelMediaOptions mediaOptions = new ChannelMediaOptions();
                        mediaOptions.publishCameraTrack = true;
                        mediaOptions.publishMicrophoneTrack = true;
                        int updateResult = engine.getRtcEngine().updateChannelMediaOptions(mediaOptions);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 确保视频轨道发布 - updateChannelMediaOptions(publishCameraTrack=true)结果: " + updateResult);
                        /** 确保视频流不被mute */
                        int unmuteResult = engine.getRtcEngine().muteLocalVideoStream(false);
                        Logger.info("" + unmuteResult);
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.warn(NPStringFog.decode("") + e.getMessage());
                    }
                } else {
                    /** 后台时确认mute视频流 */
                    engine.getRtcEngine().muteLocalVideoStream(true);
                    Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，再次确认mute视频流");
                }
            } else {
                Logger.info("🎥 视频关闭状态，不启动预览推流");
            }

            // Local audio follows the manager's saved switch in the same way video did.
            boolean audioEnabled = engine.isAudioEnabled();
            Logger.info("" + audioEnabled + suffix);
            engine.getRtcEngine().enableLocalAudio(audioEnabled);

            // 视频布局和渲染设置
            if (playerManager != null && playerManager.getPlayer() != null) {
                Logger.info(NPStringFog.decode(""));
                configureCanvas();
                applyInitialVideoVisibility();
            } else {
                // 如果PlayerVideoView还未创建，延迟重试
                Logger.info(NPStringFog.decode(""));
                // Without a player view, canvases are tried again after 500 ms, and once more in
                // attachPlayerViews 500 ms after that, after which it gives up.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryAttachPlayer();
                }, 500);
            }
            // 设置 remote_uid
            applyRemoteUid();

            // rejoinChannel rejoins only when the main channel is not already ready on
            // channelName; otherwise it only re-asserts the play mode.
            rejoinChannel();
            Logger.info("");

        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * 应用私聊布局参数到容器
     */
    public final void applyPrivateChatLayout() {
        // Pushes the saved small-window parameters to the current container, or to the player's
        // container, then calls updateLayout on it. When not yet in private-chat mode, the right
        // container is positioned beforehand so it does not flash elsewhere.
        try {
            Logger.info("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.info(NPStringFog.decode("") + smallVideoWidth + "" + smallVideoHeight + NPStringFog.decode("") + rightViewTop + "px,right:" + rightViewPos + "");

            // 获取当前布局容器实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                // 尝试从现有的VideoView获取容器
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PlayerVideoView videoView = playerManager.getPlayer();
                    if (videoView != null) {
                        container = videoView.getLayoutContainer();
                    }
                }
            }

            if (container != null) {
                Logger.info(NPStringFog.decode(""));
                container.setPrivateChatLayoutParams(smallVideoWidth, smallVideoHeight, rightViewTop, rightViewPos);

                // 如果当前不是私聊模式，提前设置小窗口位置，避免闪现
                View rightVideoContainer = container.getRightVideoContainer();
                // In private-chat mode the container positions the window itself, so only the
                // other modes are pre-positioned.
                if (rightVideoContainer != null) {
                    PlayerLayoutContainer.LayoutMode currentMode = container.getCurrentMode();
                    if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                        Logger.info("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");
                        int containerWidth = container.getWidth();
                        if (containerWidth > 0) {
                            // Same placement formula as in applyPrivateChatParams: x =
                            // containerWidth - smallVideoWidth - rightViewPos, y = rightViewTop.
                            float targetX = containerWidth - smallVideoWidth - rightViewPos;
                            float targetY = rightViewTop;
                            rightVideoContainer.setX(targetX);
                            rightVideoContainer.setY(targetY);
                            Logger.info(NPStringFog.decode("") + targetX + "" + targetY);
                        } else {
                            // 容器宽度为0时，先移到屏幕外
                            android.content.res.Resources res = container.getContext().getResources();
                            // With zero container width the right container is parked at x =
                            // screen width, just past the right edge, until layout gives real
                            // coordinates.
                            int screenWidth = res.getDisplayMetrics().widthPixels;
                            rightVideoContainer.setX(screenWidth);
                            Logger.warn(NPStringFog.decode("") + screenWidth + "，避免在左上角闪现");
                        }
                    }
                }

                // 调用updateLayout()来应用布局
                Logger.info(NPStringFog.decode(""));
                // The container's own layout pass applies the parameters set above.
                container.updateLayout();
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn("🎯 无法获取布局容器（VideoView可能还未创建），参数已保存，稍后应用");
            }
        } catch (Exception e) {
            Logger.error("🎯 应用布局参数失败: " + e.getMessage());
        }
    }

    /**
     * 再次尝试发送视频布局和渲染数据，PlayerVideoView仍未创建时放弃
     */
    public final void attachPlayerViews() {
        // Final attempt, reached 1 s after startVideoSetup found no player view; after this there
        // are no more retries.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getPlayer() != null) {
            Logger.info(NPStringFog.decode(""));
            configureCanvas();
            applyInitialVideoVisibility();
            return;
        }
        Logger.error(NPStringFog.decode(""));
    }

    /**
     * 设置 remote_uid 到 PlayerManager
     */
    public final void applyRemoteUid() {
        // Hands remoteUid to the player manager, including 0 when no target is set.
        try {
            // 获取PlayerManager实例
            PlayerManager mgr = PlayerManager.getInstance();
            if (mgr == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }

            // 记录远程UID
            Logger.info("" + remoteUid);
            // Zero is passed through unchanged when no target uid is set.
            mgr.setDstTargetRemoteUid(remoteUid);
            Logger.info("");
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * 取消延迟显示任务
     */
    public final void cancelPendingShow() {
        // Does nothing unless both handler and task are set; it then removes the task and clears
        // all three fields, so handleFirstFrameEvent can schedule again.
        if (delayHandler != null && delayedShowTask != null) {
            delayHandler.removeCallbacks(delayedShowTask);
            delayHandler = null;
            delayedShowTask = null;
            delayedShowPending = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 已取消延迟显示小窗的回调");
        }
    }

    /**
     * 重试发送视频布局和渲染数据（用于 PlayerVideoView 还未创建时）
     */
    public final void retryAttachPlayer() {
        // First retry, 500 ms after startVideoSetup found no player view; if there is still none,
        // attachPlayerViews tries once more after another 500 ms.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getPlayer() != null) {
            Logger.info(NPStringFog.decode(""));
            configureCanvas();
            applyInitialVideoVisibility();
        } else {
            Logger.warn(NPStringFog.decode(""));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                attachPlayerViews();
            }, 500);
        }
    }

    /**
     * 将远程视频移动到大窗口
     * - 预览模式：先清空主窗口的本地视频Canvas，迁移本地视频到小窗口，延迟200ms后设置远程视频到大窗口
     * - 本地视频在大窗口：先迁移本地视频到小窗口，延迟100ms后设置远程视频到大窗口
     * - 本地视频已在小窗口：直接设置远程视频到大窗口
     *
     * @param viewManager 视频视图管理器
     * @param remoteUid 远程用户UID
     */
    public final void moveRemoteToLargeWindow(VideoViewManager viewManager, int remoteUid) {
        // Every path ends with setupRemoteVideoToMainView, at once or after 100 or 200 ms.
        try {
            Logger.info("" + remoteUid + "到大窗口，远程摄像头状态: " + remoteCameraEnabled);

            // 1. 确保TextureView可用
            View remoteTextureView = viewManager.getMainTextureView();
            if (remoteTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + remoteTextureView.hashCode());

            // 2. 从预览模式切换
            if (isFromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：清空主窗口的本地视频Canvas");
                // In preview mode local video is bound to the main view; unbinding it first and
                // hiding the view keeps the local frame from staying there until the remote stream
                // arrives.
                try {
                    VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                    int clearResult = engine.getRtcEngine().setupLocalVideo(clearCanvas);
                    Logger.info(NPStringFog.decode("") + clearResult);
                    // 隐藏主窗口的视图
                    remoteTextureView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }

                // 迁移本地视频到小窗口
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：迁移本地视频到小窗口");
                attachPrivateChatVideo(viewManager, false);
                // Both flags are cleared before the 200 ms delay, so another call during it takes
                // the direct path at the end.
                isFromPreviewMode = false;
                videoPositionRight = false;

                // 更新PlayerLayoutContainer的视频位置标记
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }

                // 延迟200ms后设置远程视频到大窗口
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setupRemoteVideoToMainView(viewManager, remoteUid);
                }, 200);
                return;
            }

            // 3. 本地视频在大窗口时，需要先迁移本地视频到小窗口
            if (videoPositionRight) {
                Logger.warn(NPStringFog.decode(""));

                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：迁移本地视频到小窗口");
                // Local video moves to the small window first; the remote bind follows after 100
                // ms.
                attachPrivateChatVideo(viewManager, false);
                videoPositionRight = false;
                // 更新PlayerLayoutContainer的视频位置标记
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }
                // 延迟100ms后设置远程视频到大窗口（等待本地视频迁移完成）
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setupRemoteVideoToMainView(viewManager, remoteUid);
                }, 100);
                return;
            }

            // 4. 本地视频已经在小窗口，直接设置远程视频到大窗口
            setupRemoteVideoToMainView(viewManager, remoteUid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Reruns configureCanvas when the canvas may not be bound. It skips before started, when a
     * complete setup is under 5 s old, or when the engine, the player, the view manager or either
     * TextureView is missing. E.g. SET_COMPLETE set 3000 ms ago is skipped; set 6000 ms ago, it
     * reruns.
     */
    public void retrySetup() {
        Logger.debug(NPStringFog.decode(""));

        long currentTime = System.currentTimeMillis();
        // -1 marks a canvas never set (canvasSetTime 0), which fails the >= 0 test, so the
        // recent-setup skip cannot apply.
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
            // Only SET_COMPLETE with a recent timestamp is skipped; SETTING or SET_LOCAL_ONLY
            // always go on to the checks below.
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
        PlayerManager playerManager = PlayerManager.getInstance();

        if (playerManager == null || playerManager.getPlayer() == null) {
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
        TextureView mainTextureView = vvm.getMainTextureView();
        String separator = NPStringFog.decode("");

        // Both TextureViews must exist; surface availability is only logged below and is not
        // required here.
        if (smallTextureView == null || mainTextureView == null) {
            Logger.warn(NPStringFog.decode("") +
                    (smallTextureView != null ? "" : "") + separator +
                    (mainTextureView != null ? "" : ""));
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        // Check TextureView availability
        boolean smallAvailable = smallTextureView.isAvailable();
        boolean mainAvailable = mainTextureView.isAvailable();
        Logger.debug(NPStringFog.decode("") + (smallAvailable ? "" : "") + NPStringFog.decode("") + (mainAvailable ? "" : ""));

        int smallWidth = smallTextureView.getWidth();
        int smallHeight = smallTextureView.getHeight();
        String visibilityLabel = NPStringFog.decode("");
        Logger.debug("" + smallWidth + "" + smallHeight +
                visibilityLabel + visibilityName(smallTextureView.getVisibility()) +
                separator + mainTextureView.getWidth() + "" + mainTextureView.getHeight() +
                visibilityLabel + visibilityName(mainTextureView.getVisibility()));
        Logger.debug("" + state + "");

        // Limit the number of retries
        retryCount++;
        // Stops after the fifth counted retry; configureCanvas sets retryCount back to 0 each time
        // it runs.
        if (retryCount > 5) {
            Logger.warn(NPStringFog.decode("") +
                    retryCount + "");
            Logger.debug(NPStringFog.decode(""));
            return;
        }

        Logger.debug("" +
                retryCount + "");

        // Full canvas setup; this also resets state and retryCount.
        configureCanvas();

        Logger.debug(NPStringFog.decode(""));
    }

    /**
     * position is not used; this only forwards to setupCanvas.
     */
    public final void startVideoCanvasSetup(VideoViewManager viewManager, int position) {
        Logger.debug("");
        setupCanvas(viewManager);
    }

    public String label = "";

    public int counter = 0;

    /**
     * Binds the remote uid to the main TextureView on the main thread. It hides marked sibling
     * views, makes the view opaque and on top, binds an empty canvas when the remote camera is
     * off, waits for the surface if needed, and otherwise resets then binds, retrying 100 ms later
     * on a nonzero result.
     */
    public final void setupRemoteVideoToMainView(VideoViewManager videoViewManager, int uid) {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            Logger.warn(NPStringFog.decode("") + Thread.currentThread().getName() + NPStringFog.decode(""));
            // Called off the main thread, it re-posts itself through showRemoteVideo, which calls
            // back into this method on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> showRemoteVideo(videoViewManager, uid));
            return;
        }

        try {
            // 1. 获取远程视频TextureView
            TextureView remoteTextureView = videoViewManager.getMainTextureView();

            if (remoteTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideoToMainViewInternal开始 - 设置前TextureView状态:");
            Logger.info(NPStringFog.decode("") + visibilityName(remoteTextureView.getVisibility()) +
                    ", alpha: " + remoteTextureView.getAlpha() +
                    NPStringFog.decode("") + remoteTextureView.isAvailable() +
                    NPStringFog.decode("") + remoteTextureView.getWidth() + "" + remoteTextureView.getHeight());

            // 2. 清理远程TextureView可能存在的旧状态
            try {
                // Sibling cleanup is wrapped separately so a failure there does not stop the bind.
                ViewParent parent = remoteTextureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;

                    // 隐藏同一父容器中的云渲染视图
                    for (int i = 0; i < parentGroup.getChildCount(); i++) {
                        View child = parentGroup.getChildAt(i);
                        String className = child.getClass().getSimpleName();

                        // Children whose simple class name contains either marker are made
                        // INVISIBLE so they do not cover the TextureView.
                        if (className.contains("TXCloud") || className.contains("CloudVideo")) {
                            if (child.getVisibility() != View.INVISIBLE) {
                                child.setVisibility(View.INVISIBLE);
                                Logger.info(NPStringFog.decode("") + className + NPStringFog.decode(""));
                            }
                        }
                    }

                    // 确保父容器状态正常
                    if (parentGroup.getAlpha() < 1.0f) {
                        // A transparent parent would hide the video, so its alpha is forced to 1.
                        parentGroup.setAlpha(1.0f);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + e.getMessage());
            }

            // 3. 确保远程TextureView可见
            remoteTextureView.setVisibility(View.VISIBLE);
            remoteTextureView.setAlpha(1.0f);
            remoteTextureView.setZ(10.0f);
            Logger.info("PKV2-I: [PrivateChat] 🔍 主窗口TextureView状态 - 可见性: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.info(
                    "PKV2-DIAG: [PrivateChat] 🔍 设置后TextureView状态 - 可见性: " + visibilityName(remoteTextureView.getVisibility())
                            +
                            ", alpha: " + remoteTextureView.getAlpha());

            // 4. 检查远程用户视频开关状态
            if (!remoteCameraEnabled) {
                Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                // Camera off: the uid is bound to no view and the main view is hidden so no last
                // frame stays on screen.
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int emptyResult = engine.getEngine().setupRemoteVideo(emptyCanvas);
                remoteTextureView.setVisibility(View.INVISIBLE);
                Logger.info(NPStringFog.decode("") + emptyResult);

                // 交换位置期间跳过UI更新，由updateUIForVideoState统一处理
                if (!swapping) {
                    // During a swap the swap sequence updates the UI, so avatars and visibility
                    // are updated here only when no swap is in progress.
                    ChannelManager manager = engine;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
                    boolean localCameraOn = manager != null ? manager.isLocalVideoOn() : true;

                    // 在主线程中更新视频状态
                    new Handler(Looper.getMainLooper()).post(() -> showRemoteCameraOff(localCameraOn));
                } else {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                }
                return;
            }

            // 5. 远程用户视频已开启，设置正常画布
            Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");

            // 5.1 检查远程TextureView Surface状态
            boolean surfaceAvailable = remoteTextureView.isAvailable();
            Logger.info(NPStringFog.decode("") + (surfaceAvailable ? "" : ""));

            // Binding needs a surface; without one, the method defers itself.
            if (!surfaceAvailable) {
                Logger.warn(NPStringFog.decode(""));
                // One-shot listener: when the surface becomes available it removes itself and
                // calls this method again, which then takes the bind path.
                remoteTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info(NPStringFog.decode(""));
                        remoteTextureView.setSurfaceTextureListener(null);

                        // Surface就绪后重新设置画布
                        setupRemoteVideoToMainView(videoViewManager, uid);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }
                });
                return;
            }

            // 5.2 先用空画布重置远程用户画布
            try {
                // Binding a null view for the uid first detaches it from any earlier view before
                // the new bind.
                VideoCanvas resetCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int resetResult = engine.getEngine().setupRemoteVideo(resetCanvas);
                Logger.info("" + resetResult + ", uid=" + uid);
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + e.getMessage());
            }

            // 5.3 设置远程用户画布绑定
            VideoCanvas remoteCanvas = new VideoCanvas(remoteTextureView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
            // The real bind; its result decides whether to retry.
            int result = engine.getEngine().setupRemoteVideo(remoteCanvas);
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideo调用结果: " + result + ", uid: " + uid);

            // A nonzero result schedules retryRemoteToMainWindow after 100 ms, which calls back
            // here, so retries repeat every 100 ms for as long as the bind keeps failing.
            if (result != 0) {
                Logger.error(NPStringFog.decode("") + result);
                Logger.warn(NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryRemoteToMainWindow(videoViewManager, uid);
                }, 100);
                return;
            }

            // 监听Surface状态并统计收到的帧
            int[] frameCount = {0};
            // This listener replaces any listener set on the view before; a one-element array
            // gives it a counter it can change.
            remoteTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频TextureView Surface重新可用: " + width + "" + height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                    Logger.warn(NPStringFog.decode(""));
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    // Logs frames 1 to 3 and then every 100th, e.g. frames 1, 2, 3, 100, 200.
                    frameCount[0]++;
                    // 避免刷屏，只打印前3帧和每100帧
                    if (frameCount[0] <= 3 || frameCount[0] % 100 == 0) {
                        Logger.info("" + frameCount[0] + "");
                    }
                }
            });

            // 在下一帧重新布局并刷新TextureView及其父容器
            remoteTextureView.post(() -> {
                remoteTextureView.requestLayout();
                remoteTextureView.invalidate();
                // The next-frame pass also re-lays out and redraws the parent, so the new binding
                // shows without waiting for another layout.
                ViewParent p = remoteTextureView.getParent();
                if (p instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) p;
                    parent.requestLayout();
                    parent.invalidate();
                }
                Logger.info(NPStringFog.decode(""));
            });

            Logger.info(NPStringFog.decode("") + result);

            // 通知PlayerLayoutContainer远程Canvas已就绪
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                    container.onRemoteCanvasReady();
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

            // 检查TextureView状态
            boolean isAvailable = remoteTextureView.isAvailable();
            int visibility = remoteTextureView.getVisibility();
            float alpha = remoteTextureView.getAlpha();
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + isAvailable + NPStringFog.decode("")
                    + remoteTextureView.getWidth() + "" + remoteTextureView.getHeight() +
                    NPStringFog.decode("") + visibilityName(visibility) + ", Alpha: " + alpha);

            // 检查父容器可见性
            ViewParent p = remoteTextureView.getParent();
            if (p instanceof View) {
                View parent = (View) p;
                float parentAlpha = parent.getAlpha();
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parent.getVisibility()) +
                        ", Alpha: " + parentAlpha + NPStringFog.decode("") + parent.getWidth() + "" + parent.getHeight());

                // A transparent parent is made opaque on the next frame; an opaque one is only
                // logged.
                if (parentAlpha < 1.0f) {
                    // 在下一帧恢复父容器alpha
                    parent.post(() -> {
                        parent.setAlpha(1.0f);
                        Logger.info(NPStringFog.decode(""));
                    });
                } else {
                    Logger.info(NPStringFog.decode("") + parentAlpha);
                }
            }

            if (!isAvailable) {
                Logger.warn(NPStringFog.decode(""));
            }
            if (visibility != View.VISIBLE) {
                Logger.warn(NPStringFog.decode("") + visibilityName(visibility));
            }
            if (alpha < 1.0f) {
                Logger.warn(NPStringFog.decode("") + alpha);
            }
            Logger.info(NPStringFog.decode(""));

            // 通知PlayerLayoutContainer远程Canvas已就绪
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                    container.onRemoteCanvasReady();
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Used before a swap: it hides both TextureViews and unbinds the local canvas and, if
     * remoteUid is set, the remote canvas, so neither stream stays on a view whose role changes.
     */
    public final void clearVideoCanvases() {
        try {
            Logger.info("PKV2-I: [PrivateChat] 🧹 切换前清空所有视频Canvas并隐藏TextureView");

            // Without an engine nothing is hidden or unbound, and the swap goes on with the old
            // bindings.
            if (engine == null || engine.getEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 隐藏主窗口和小窗口TextureView
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                View mainView = videoViewManager.getMainTextureView();
                View smallView = videoViewManager.getSmallTextureView();

                if (mainView != null) {
                    mainView.setVisibility(View.INVISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }

                if (smallView != null) {
                    smallView.setVisibility(View.INVISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }
            }

            // 清空本地视频Canvas
            VideoCanvas localCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            // Local is unbound by binding a null view; the same is done for the remote uid below.
            engine.getEngine().setupLocalVideo(localCanvas);
            Logger.info(NPStringFog.decode(""));

            // 清空远程视频Canvas
            if (remoteUid != 0) {
                VideoCanvas remoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                engine.getEngine().setupRemoteVideo(remoteCanvas);
                Logger.info(NPStringFog.decode("") + remoteUid + "");
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    public VideoViewManager videoManager;

    // 远程用户摄像头是否开启
    public boolean remoteCameraOn = true;

    // 正在交换大小窗口位置
    public volatile boolean isSwappingPositions = false;

    public volatile boolean isRetrying = false;

    /**
     * Named step wrapper: forwards straight to setupRemoteVideoToMainView.
     */
    public final void setRemoteVideoToLargeWindow(VideoViewManager viewPool, int uid) {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u6b65\u9aa42\uff1a\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3");
        setupRemoteVideoToMainView(viewPool, uid);
    }

    /**
     * 将远程视频设置到小窗口；远程摄像头关闭时设置空画布并隐藏视图
     */
    public final void moveRemoteToSmallWindow(VideoViewManager viewPool, int uid) {
        // With the remote camera on, it binds the uid to the private-chat small TextureView once
        // its surface exists and keeps it above the border overlay. With the camera off, it binds
        // a null view, hides the view and, unless a swap is running, updates visibility.
        try {
            Logger.info("" + uid
                    + "\u5230\u5c0f\u7a97\u53e3\uff0c\u8fdc\u7a0b\u6444\u50cf\u5934\u72b6\u6001: " + remoteCameraEnabled);
            TextureView textureView = viewPool.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            if (textureView == null) {
                Logger.fail(NPStringFog.decode(""));
                return;
            }
            // The camera state is read once, so a change during this call does not switch branches
            // halfway.
            boolean cameraOn = remoteCameraEnabled;
            // Starts true and is read from the manager only on the camera-off path, for the
            // visibility update.
            boolean localVideoEnabled = true;
            if (cameraOn) {
                Logger.info("[PrivateChat] \ud83c\udfa5 \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5f00\u542f\uff0c\u8bbe\u7f6e\u6b63\u5e38\u89c6\u9891\u753b\u5e03");
                boolean available = textureView.isAvailable();
                Logger.info(new StringBuilder()
                        .append(NPStringFog.decode(""))
                        .append(available ? "" : "").toString());
                if (!available) {
                    Logger.warn(NPStringFog.decode(""));
                    // Surface 就绪后重新执行设置
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        // One-shot: when the surface arrives, the listener removes itself and
                        // reruns this method, which then binds.
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                            Logger.info(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            moveRemoteToSmallWindow(viewPool, uid);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
                    });
                    return;
                }
                // Binding requires a surface, which the check above guarantees on this path.
                VideoCanvas canvas = new VideoCanvas(textureView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int result = engine.getRtcEngine().setupRemoteVideo(canvas);
                if (result == 0) {
                    Logger.info(NPStringFog.decode("")
                            + result);
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcfa \u6211\u65b9\u80fd\u770b\u5230\u5bf9\u65b9\u7684\u753b\u9762");
                    // Remote video in the small window is raised to Z 5, below the Z 10 used for
                    // local and main-view bindings.
                    textureView.setVisibility(View.VISIBLE);
                    textureView.setAlpha(1.0F);
                    textureView.setZ(5.0F);
                    textureView.post(() -> {
                        textureView.requestLayout();
                        textureView.invalidate();
                        ViewParent parent = textureView.getParent();
                        if (parent instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) parent;
                            // 查找边框覆盖层
                            int index = 0;
                            // Finds the first sibling tagged "border_overlay". If the TextureView
                            // sits at a lower index, it is removed and added back as the last
                            // child, so it is drawn after the overlay.
                            View borderOverlay;
                            while (true) {
                                if (index >= group.getChildCount()) {
                                    borderOverlay = null;
                                    break;
                                }
                                borderOverlay = group.getChildAt(index);
                                Object tag = borderOverlay.getTag();
                                if (tag != null && "border_overlay".equals(tag)) {
                                    break;
                                }
                                index++;
                            }
                            // Reordering happens only when the overlay exists and comes later;
                            // otherwise the order is left alone.
                            if (borderOverlay != null && group.indexOfChild(textureView) < group.indexOfChild(borderOverlay)) {
                                group.removeView(textureView);
                                group.addView(textureView);
                                Logger.info("[PrivateChat] \ud83d\udd27 \u8c03\u6574TextureView\u987a\u5e8f\uff0c\u786e\u4fdd\u5728\u8fb9\u6846\u4e4b\u540e");
                            }
                            group.requestLayout();
                            group.invalidate();
                            return;
                        }
                    });
                    Logger.info(NPStringFog.decode("")
                            + result);
                    return;
                }
                Logger.fail(NPStringFog.decode("")
                        + result);
                return;
            }
            Logger.info("[PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5173\u95ed\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
            // Camera off: the uid is bound to no view and the small view is hidden.
            VideoCanvas canvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
            int result = engine.getRtcEngine().setupRemoteVideo(canvas);
            textureView.setVisibility(View.INVISIBLE);
            Logger.info(NPStringFog.decode("")
                    + result);
            // Outside a swap, visibility is set from the manager's local-video switch, which stays
            // true when no manager is bound, with the remote side hidden.
            if (!swapping) {
                Logger.info("[PrivateChat] \ud83c\udfa8 \u8fdc\u7a0b\u6444\u50cf\u5934\u5173\u95ed \u2192 \u89e6\u53d1UI\u66f4\u65b0\u663e\u793a\u5706\u5f62\u5934\u50cf");
                ChannelManager manager = engine;
                if (manager == null) {
                    manager = ChannelManager.getInstance();
                }
                if (manager != null) {
                    localVideoEnabled = manager.isLocalVideoEnabled();
                }
                setVideoVisibility(localVideoEnabled, false);
                Logger.info(NPStringFog.decode("")
                        + localVideoEnabled + NPStringFog.decode(""));
                return;
            }
            Logger.info("[PrivateChat] \ud83d\udd04 \u4ea4\u6362\u4f4d\u7f6e\u4e2d\uff0c\u8df3\u8fc7UI\u66f4\u65b0\uff08\u7531updateUIForVideoState\u7edf\u4e00\u5904\u7406\uff09");
            return;
        } catch (Exception e) {
            Logger.fail(NPStringFog.decode("")
                    + e.getMessage());
            return;
        }
    }

    /**
     * 清理私聊头像和名字UI
     */
    public final void clearPrivateChatUi() {
        // Hides both side avatars by sending an empty URL and name with showAvatar false for the
        // left and right positions. It needs the stored layoutContainer, not the current instance.
        try {
            Logger.info("🧹 清理私聊头像和名字UI");
            if (layoutContainer != null) {
                // 隐藏左右侧头像
                Map<String, Object> leftParams = new HashMap<>();
                leftParams.put("position", "left");
                leftParams.put("avatarUrl", "");
                leftParams.put("name", "");
                leftParams.put("showAvatar", false);
                layoutContainer.updateSideAvatar(leftParams);
                
                Map<String, Object> rightParams = new HashMap<>();
                rightParams.put("position", "right");
                rightParams.put("avatarUrl", "");
                rightParams.put("name", "");
                rightParams.put("showAvatar", false);
                layoutContainer.updateSideAvatar(rightParams);
                
                Logger.info("✅ 私聊UI元素已清理");
                return;
            }
            Logger.warn(NPStringFog.decode(""));
            return;
        } catch (Exception e) {
            Logger.error("", e);
            return;
        }
    }

    public final void showRemoteVideo(VideoViewManager viewPool, int uid) {
        setupRemoteVideoToMainView(viewPool, uid);
    }

    /**
     * Used after a swap. If both the main and the small private-chat surfaces exist, setupCanvas
     * runs now; otherwise waitForSurfaces takes over and calls it later.
     */
    public final void checkSurfaces() {
        Logger.info("" + videoPositionRight);

        if (engine == null || engine.getEngine() == null) {
            Logger.error(NPStringFog.decode(""));
            return;
        }

        try {
            VideoViewManager manager = VideoViewManager.getInstance();

            if (manager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }


            android.view.TextureView mainView = manager.getMainTextureView();
            android.view.TextureView subView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);

            if (mainView == null || subView == null) {

                Logger.error(NPStringFog.decode(""));

                return;
            }

            // Log the current state of both surfaces
            boolean mainAvailable = mainView.isAvailable();

            boolean subAvailable = subView.isAvailable();


            Logger.info("" + (mainAvailable ? "" : "") + NPStringFog.decode("") + (subAvailable ? "" : ""));
            Logger.info("" + mainView.getWidth() + "" + mainView.getHeight() +
                    NPStringFog.decode("") + subView.getWidth() + "" + subView.getHeight());

            // Both surfaces must exist, because setupCanvas binds one stream to each.
            if (mainAvailable && subAvailable) {

                Logger.info(NPStringFog.decode(""));
                // Both surfaces are ready: set up the canvases
                setupCanvas(manager);

            } else {

                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode(""));

                // One or both surfaces are not ready yet: re-layout and wait for them
                waitForSurfaces(manager, mainView, subView);

            }

        } catch (Exception e) {

            Logger.error(NPStringFog.decode("") + e.getMessage());

        }
    }

    /**
     * Clears identity, channel credentials, call type, connection flag, head and window sizes and
     * margins, and restores mirrorEnabled to true. Encoder size, frame rate and videoPositionRight
     * are not changed here.
     */
    public final void resetCallParams() {
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        targetAvatarUrl = "";

        channelName = "";
        token = "";
        selfUid = 0;
        remoteUid = 0;
        callType = "";

        connected = false;

        Logger.info("");

        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallVideoWidth = 0;
        smallVideoHeight = 0;
        rightViewTop = 0;
        rightViewPos = 0;

        Logger.info("");

        // Mirroring returns to its default, on, for the next call.
        mirrorEnabled = true;


        Logger.info("");
    }

    /**
     * Shows the remote-camera-off state: avatars are re-applied when a container exists, then
     * local visibility is set as given with the remote side hidden.
     */
    public final void showRemoteCameraOff(boolean localVideoVisible) {
        try {
            Logger.info("");
            // Adjust the layout only when a player layout container exists
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            // Avatar info is only re-applied when a container exists; visibility is still
            // forwarded below.
            if (container != null ) {
                if (targetName != null || targetAvatarUrl != null) {
                    Logger.info("" + targetName + NPStringFog.decode("") + targetAvatarUrl);
                    applyAvatarInfo();
                }
            }

            // Refresh the video visibility
            setVideoVisibility(localVideoVisible, false);

            Logger.info(NPStringFog.decode("") + localVideoVisible + NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    /**
     * Binds local video to a given TextureView as soon as it has both a surface and a nonzero
     * size. It binds now, waits for a layout change when the surface exists but the size is zero,
     * or waits for the surface listener when there is none.
     */
    public final void bindTextureView(android.view.TextureView texture) {
        try {
            Logger.info("");

            Logger.info(NPStringFog.decode("") + texture.getWidth() + "" + texture.getHeight());
            boolean isAvailable = texture.isAvailable();

            Logger.info(NPStringFog.decode("") + (isAvailable ? "" : ""));

            // The surface already exists: set up the canvas right away if it has a size
            if (isAvailable) {
                int width = texture.getWidth();
                int height = texture.getHeight();

                // false marks a direct call, so setupLocalCanvas first unbinds and refreshes the
                // view before binding.
                if (width != 0 && height != 0) {
                    setupLocalCanvas(texture, false);
                } else {
                    // Zero size: wait for the next layout pass
                    Logger.warn(NPStringFog.decode(""));

                    // Fires on each layout and binds on the first with a positive size, then
                    // removes itself.
                    texture.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;

                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info(NPStringFog.decode("") + newWidth + "" + newHeight);

                                // Remove the listener so it fires only once
                                texture.removeOnLayoutChangeListener(this);

                                Logger.info("");
                                setupLocalCanvas(texture, false);
                            }
                        }
                    });
                }
            } else {
                // The surface is not available yet: wait for it through a SurfaceTextureListener
                Logger.warn(NPStringFog.decode(""));

                // Surface missing: this listener binds once the surface exists with a nonzero
                // size, or once a size change makes the view's size match the surface.
                texture.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface,
                                                          int width, int height) {
                        Logger.info(NPStringFog.decode("") + width + "" + height);
                        Logger.info("" + texture.isAvailable() + NPStringFog.decode("") +
                                texture.getWidth() + "" + texture.getHeight());

                        // The call may have ended while waiting, so the listener is removed and
                        // nothing is bound.
                        if (!isPrivateChatActive()) {
                            Logger.warn(NPStringFog.decode(""));
                            texture.setSurfaceTextureListener(null);
                            return;
                        }

                        // A zero-size surface is not bound; the listener stays and waits for the
                        // size-change callback.
                        if (width != 0 && height != 0) {
                            // Remove the listener so it fires only once
                            texture.setSurfaceTextureListener(null);

                            Logger.info("");
                            setupLocalCanvas(texture, false);
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface,
                                                            int width, int height) {
                        Logger.info("" + width + "" + height);

                        if (!isPrivateChatActive()) {
                            Logger.warn(NPStringFog.decode(""));
                            texture.setSurfaceTextureListener(null);
                            return;
                        }

                        // Reset the canvas once the view size matches the new surface size
                        if (width > 0 && height > 0) {
                            int currentWidth = texture.getWidth();
                            int currentHeight = texture.getHeight();

                            // Binding waits until the view's size matches the new surface size:
                            // surface 360x640 with the view still 0x0 keeps waiting, while 360x640
                            // on both binds and removes the listener.
                            if (currentWidth != width || currentHeight != height) {
                                Logger.debug(NPStringFog.decode("") + width + "" + height +
                                        NPStringFog.decode("") + currentWidth + "" + currentHeight +
                                        NPStringFog.decode(""));
                            } else {

                                Logger.info(NPStringFog.decode("") + width + "" + height + NPStringFog.decode(""));
                                // Remove the listener so it fires only once
                                texture.setSurfaceTextureListener(null);

                                setupLocalCanvas(texture, false);
                            }
                        }

                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        Logger.warn(NPStringFog.decode(""));
                        return true;
                    }
                });

                // The view already has a size: request a layout pass to get the surface created
                if (texture.getWidth() > 0 && texture.getHeight() > 0) {
                    // The view already has a size, so a layout and redraw are requested to get its
                    // surface created.
                    Logger.info(NPStringFog.decode(""));
                    texture.post(() -> {
                        texture.requestLayout();
                        texture.invalidate();
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Unbinds the local canvas and, if remoteUid is set, the remote one, then raises the static
     * pendingReset flag; the flag is set only when the unbinding completed without throwing.
     */
    public void releaseVideoCanvases() {
        Logger.info("");
        try {
            ChannelManager engine = this.engine;
            if (engine == null) {
                engine = ChannelManager.getInstance();
            }

            if (engine == null || engine.getEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // Unbind the local view by passing a null view
            io.agora.rtc2.video.VideoCanvas local = new io.agora.rtc2.video.VideoCanvas(
                    null,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    0);
            // Binding a null view detaches local video from whatever view it used.
            engine.getEngine().setupLocalVideo(local);

            // Unbind the remote view as well
            if (remoteUid != 0) {
                io.agora.rtc2.video.VideoCanvas remote = new io.agora.rtc2.video.VideoCanvas(
                        null,
                        VideoCanvas.RENDER_MODE_HIDDEN,
                        remoteUid);
                engine.getEngine().setupRemoteVideo(remote);
            }

            Logger.info(NPStringFog.decode(""));
            // Raised only after both unbinds succeeded; startPrivateChat clears it again.
            pendingReset = true;
            Logger.info("");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Looks up the normalized sub slot and restores its alpha for the given view; does nothing
     * without a manager or slot.
     */
    public final void restoreSubSlotAlphaFor(View view) {
        VideoViewManager manager = VideoViewManager.getInstance();
        if (manager != null) {
            VideoViewSlot slot = manager.normalizeSubSlot();
            if (slot != null) {
                restoreSubSlotAlpha(slot, view);
            }
        }
    }

    public final AtomicBoolean enabled = new AtomicBoolean(false);
    
    /**
     * 设置本地Canvas
     * @param textureView TextureView
     * @param fromSetSurface 是否由SurfaceTexture可用回调触发
     */
    public final void setupLocalCanvas(final TextureView textureView, final boolean fromSetSurface) {
        // Main local binding routine. With the camera disabled it binds an empty canvas and counts
        // that as complete. Otherwise a direct call unbinds and refreshes the view, a missing
        // surface is awaited through a one-shot listener, then it binds, starts preview, marks
        // SET_COMPLETE on success, and makes the view, its parent and the sub slot visible.
        try {
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa8 \u6267\u884cCanvas\u8bbe\u7f6e\uff08Surface\u5df2\u51c6\u5907\u597d\uff09");
            
            // 详细的View状态调试信息
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca TextureView\u72b6\u6001 - \u5c3a\u5bf8: " + 
                     textureView.getWidth() + "" + textureView.getHeight() + 
                     NPStringFog.decode("") + textureView.isAvailable() +
                     NPStringFog.decode("") + visibilityName(textureView.getVisibility()));
            
            ChannelManager channelManager = engine != null ? engine : ChannelManager.getInstance();
            
            // 检查用户的摄像头状态
            boolean cameraEnabled = channelManager != null ? channelManager.isCameraEnabled() : true;
            Logger.info(NPStringFog.decode("") + cameraEnabled);
            
            // With the camera disabled there is nothing to render, but the canvas still counts as
            // set up.
            if (!cameraEnabled) {
                // 摄像头关闭时设置空画布
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udeab \u7528\u6237\u5df2\u5173\u95ed\u6444\u50cf\u5934\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
                Logger.info(NPStringFog.decode(""));
                
                // 渲染模式 1，镜像模式 0
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                int ret = channelManager.getRtcEngine().setupLocalVideo(emptyCanvas);
                
                Logger.info(NPStringFog.decode("") + ret);
                
                // An accepted empty canvas counts as SET_COMPLETE, so retrySetup does not keep
                // rebinding while the user's camera is off.
                if (ret == 0) {
                    // 更新Canvas状态
                    state = CanvasState.SET_COMPLETE;
                    canvasSetTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u7a7a\u753b\u5e03\u8bbe\u7f6e\u540e\uff0cCanvas\u72b6\u6001\u5df2\u66f4\u65b0\u4e3aSET_COMPLETE");
                }
                return;
            }
            
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u7528\u6237\u6444\u50cf\u5934\u5f00\u542f\uff0c\u8bbe\u7f6e\u6b63\u5e38\u89c6\u9891\u753b\u5e03");
            
            // 强制刷新TextureView的Surface连接
            if (!fromSetSurface) {
                Logger.info("");
                // Passing null unbinds the current local view so the next bind attaches fresh.
                // This is skipped on the listener path (fromSetSurface true), where the first call
                // already did it.
                channelManager.getRtcEngine().setupLocalVideo(null);
                
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f3a\u5236\u5237\u65b0TextureView\u7684Surface");
                
                // 强制TextureView重新布局并重绘
                textureView.requestLayout();
                textureView.invalidate();
                
                // 确保TextureView可见
                textureView.setVisibility(View.VISIBLE);
                textureView.setZ(10.0f);
            }
            
            // 检查TextureView是否准备就绪
            if (!textureView.isAvailable()) {
                // No surface yet: a one-shot listener reruns this method with fromSetSurface true
                // once it exists.
                Logger.warn(NPStringFog.decode(""));
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // 检查enable状态
                        if (!isPrivateChatActive()) {
                            Logger.warn(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        Logger.info(NPStringFog.decode(""));
                        // 移除监听器，避免重复调用
                        textureView.setSurfaceTextureListener(null);
                        // true skips the unbind and refresh, which already happened on the first
                        // pass.
                        setupLocalCanvas(textureView, true);
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        // 不需要处理
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        // 不需要处理
                    }
                });
                return;
            }
            
            Logger.info(NPStringFog.decode(""));
            
            // 正常开启时设置正常的视频画布（渲染模式 1，镜像模式 0）
            VideoCanvas canvas = new VideoCanvas(
                    textureView,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    0
            );
            
            // The local bind; only its result decides the state update below.
            int ret = channelManager.getRtcEngine().setupLocalVideo(canvas);
            String failSuffix = NPStringFog.decode("");
            String okSuffix = NPStringFog.decode("");
            Logger.info(NPStringFog.decode("") + ret + (ret == 0 ? okSuffix : failSuffix) + NPStringFog.decode(""));
            
            // Canvas设置完成后立即启动预览
            int previewRet = channelManager.getRtcEngine().startPreview();
            // Preview is started right after the bind; its result is only logged.
            Logger.info(NPStringFog.decode("") + previewRet + (previewRet == 0 ? okSuffix : failSuffix));
            
            // 更新Canvas状态为SET_COMPLETE，避免循环调用
            if (ret == 0) {
                // Only a successful bind marks SET_COMPLETE and stamps the time; a failed
                // startPreview does not prevent that.
                Logger.info("");
                // Canvas设置完成后恢复副槽位视图透明度
                restoreSubSlotAlphaImmediately();
                state = CanvasState.SET_COMPLETE;
                canvasSetTime = System.currentTimeMillis();
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Canvas\u72b6\u6001\u5df2\u66f4\u65b0\u4e3aSET_COMPLETE\uff0c\u907f\u514d\u5faa\u73af\u8c03\u7528");
            }
            
            // 确保Canvas设置后TextureView保持可见
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);  // 强制完全不透明
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca Canvas\u8bbe\u7f6e\u5b8c\u6210 - setupLocalVideo: " + ret + 
                     ", startPreview: " + previewRet + NPStringFog.decode("") + visibilityName(textureView.getVisibility()) +
                     ", TextureView alpha: " + textureView.getAlpha());
            
            // 不调用checkAndEnsureCanvasSetup，避免循环
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udd27 \u5c0f\u7a97Canvas\u8bbe\u7f6e\u5b8c\u6210\uff0c\u4e0d\u8c03\u7528checkAndEnsureCanvasSetup\u907f\u514d\u5faa\u73af");
            
            // 设置TextureView的Z顺序，确保小窗在主画面之上
            textureView.setZ(10.0f);
            
            // 确保父容器本身也是可见的
            ViewParent parent = textureView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parent;
                // A hidden parent would hide the bound view, so it is made visible and opaque.
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                    container.setAlpha(1.0f);
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u7236\u5bb9\u5668\u5df2\u8bbe\u7f6e\u4e3a\u53ef\u89c1");
                }
            }
            
            // 状态为7时，恢复副槽位容器的透明度
            try {
                // In private-chat mode with the right container visible, a transparent sub slot is
                // made opaque and signalled, as in restoreSubSlotAlpha.
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null && playerManager.getPlayState() == PlayMode.PRIVATE_CHAT.getValue()) {
                    PlayerLayoutContainer playerLayoutContainer = PlayerLayoutContainer.getCurrentInstance();
                    if (playerLayoutContainer != null) {
                        View rightContainer = playerLayoutContainer.getRightVideoContainer();
                        if (rightContainer != null && rightContainer.getVisibility() == View.VISIBLE) {
                            VideoViewManager videoViewManager = VideoViewManager.getInstance();
                            if (videoViewManager != null) {
                                VideoViewSlot rightSlot = videoViewManager.normalizeSubSlot();
                                if (rightSlot != null && rightSlot.isVisible()) {
                                    float currentAlpha = rightSlot.getContainer().getAlpha();
                                    
                                    // 只有当容器处于透明状态时才恢复
                                    if (currentAlpha < 1.0f) {
                                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Surface\u51c6\u5907\u597d\u540e\u8bbe\u7f6eCanvas\uff0c\u6062\u590d\u526f\u69fd\u4f4d\u5bb9\u5668alpha: " + currentAlpha + NPStringFog.decode(""));
                                        rightSlot.setContainerAlpha(1.0f);
                                        rightSlot.onFirstFrameReceived(); // 确保容器可见
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u5f3a\u5236\u8bbe\u7f6eTextureView\u53ef\u89c1\u6027: VISIBLE, alpha=1.0, Z=" + textureView.getZ() + 
                     (ret != 0 || previewRet != 0 ? NPStringFog.decode("") : okSuffix));
            
            Logger.info(NPStringFog.decode(""));
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }  // 视频是否开启（默认true）
    public boolean remoteMicEnabled = true;  // 私聊停止时重置

    /**
     * 结束私聊
     */
    public final int endPrivateChat() {

        // 立即重置远程用户加入标志位
        remoteUserJoined = false;
        // Full teardown. Pending container tasks and the player's renderer are stopped first, and
        // if the call never started only parameters and the small window are reset. A call without
        // a channel that started under 2 s ago is left running. Otherwise it stops preview,
        // unbinds canvases, leaves the channel, resets the container, flags and profile, returns
        // play mode to NONE and notifies the bridge.
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已清理远程用户加入状态");

        // 取消PlayerLayoutContainer中所有pending的任务
        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        // Pending container callbacks are cancelled first so none of them runs against the state
        // being torn down.
        if (layoutContainer != null) {
            layoutContainer.cancelAllCallbacks();
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理所有pending任务");
            layoutContainer.resetSmallWindowFlags();
            Logger.info(NPStringFog.decode(""));
        } else {
            Logger.warn(NPStringFog.decode(""));
        }

        try {
            // Done before the started check so the camera is reset even for a call that never
            // fully started.
            resetCameraToFront();
            PlayerManager playerManager = PlayerManager.getInstance();
            // The player's renderer is detached and released before the channel work.
            if (playerManager != null && playerManager.getVideoRenderer() != null) {
                Logger.info("");
                playerManager.getVideoRenderer().detachView();
                Logger.info("");
                playerManager.getVideoRenderer().release();
            }

            // 私聊未开始时仅清理参数
            if (!started) {
                // Not started, for example in local preview: only parameters and the small-window
                // layout are cleared, and the method returns 0.
                Logger.warn("⚠️ 私聊未激活，仅执行参数清理（可能是LOCAL_PREVIEW模式）");

                resetCallParams();
                Logger.info(NPStringFog.decode(""));

                // 强制重置小窗相关标志位
                layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.resetSmallWindow();
                    layoutContainer.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                    Logger.info(NPStringFog.decode(""));
                }

                return 0;
            }

            // Elapsed time since applyPrivateChatParams set startTime; startTime 0 disables the
            // check below.
            long elapsed = System.currentTimeMillis() - startTime;
            boolean channelNameEmpty = channelName == null || channelName.isEmpty();

            // 只有在elapsed极短（< 2秒）且没有频道信息时，才阻止结束
            if (channelNameEmpty && startTime > 0 && elapsed < 2000) {
                // E.g. no channel and started 1500 ms ago returns 0 without cleanup; 2500 ms ago,
                // or any non-empty channel, goes on.
                Logger.warn("⚠️ 私聊初始化信息无效且时间过短 " + elapsed + NPStringFog.decode(""));
                return 0;
            }

            if (!channelNameEmpty) {
                Logger.info("🔥 检测到有效私聊频道，执行正常的挂断清理（不受时间限制）");
            }

            // 挂断时先静音本地视频流，然后停止预览
            ChannelManager mgr = (this.engine != null) ? this.engine : ChannelManager.getInstance();
            // The local video stream is muted before preview stops, so publishing halts first; the
            // bound manager or the shared instance is used.
            if (mgr != null && mgr.getEngine() != null) {
                // 第1步：静音本地视频流
                Logger.info("" + mgr.getEngine().muteLocalVideoStream(true));

                // 第2步：停止本地预览
                Logger.info("" + mgr.getEngine().stopPreview());

                Logger.info(NPStringFog.decode(""));
                Logger.info("PKV2-FIX: [PrivateChat] 📝 已通过muteLocalVideoStream(true) + stopPreview()正确释放资源");
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            // Canvases are unbound before leaving the channel; this also raises pendingReset.
            releaseVideoCanvases();

            Logger.info(NPStringFog.decode(""));

            // 离开主频道
            if (this.engine != null) {
                // Only the bound manager leaves the channel, not the shared fallback used above.
                this.engine.leaveMainChannel();
            }

            // 恢复布局
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("");
                layoutContainer.reset();
            }

            // 清理状态
            started = false;
            startTime = 0;
            // Stamped after the flags are cleared, marking when this call ended.
            lastEndTime = System.currentTimeMillis();  // 记录这一刻的时间戳
            Logger.info("PKV2-I: [PrivateChat] 🔥 记录私聊结束时间: " + lastEndTime);

            // Any pending fallback show is cancelled so it cannot reveal a window after the call
            // ended.
            cancelPendingShow();
            waitingForSmallWindowFirstFrame = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 私聊已停止，重置等待首帧事件标志");

            // 立即重置小窗显示标志位
            isShowingSmallWindow = false;
            lastShowSmallWindowTime = 0;
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 已立即重置小窗显示标志位（isShowingSmallWindow=false, lastShowSmallWindowTime=0），确保下次通话能正常显示");

            // 重置预览状态为默认值（视频和音频都允许）
            videoPositionRight = false;
            isFromPreviewMode = false;
            joinInProgress = false;
            // The manager's saved switches go back to allowing both audio and video, so the next
            // call or preview starts with both on.
            if (engine != null) {
                engine.setAudioEnabled(true);
                engine.setVideoEnabled(true);
                Logger.info("📱 预览状态已重置为默认值 - 视频: true, 音频: true");
            }

            // 重置远程用户的音视频状态为默认值
            remoteCameraEnabled = true;
            remoteAudioEnabled = true;
            Logger.info("📱 远程用户音视频状态已重置为默认值 - 视频: true, 音频: true");

            // Avatars are hidden through the stored container before the profile fields are reset.
            clearPrivateChatUi();

            // 清理小窗显示状态
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                layoutContainer.resetSmallWindow();
                Logger.info("PKV2-I: [PrivateChat] 🔄 已重置小窗显示状态，确保下次通话能正常显示小窗");
            }

            // Profile, credentials and sizes are cleared after the UI reset that still needed
            // them.
            resetCallParams();

            // 重置Canvas设置状态
            state = CanvasState.NOT_SET;
            canvasSetTime = 0;
            retryCount = 0;
            Logger.info("");
            // 重置主频道远程视频设置状态
            if (playerManager != null && playerManager.getPlayState() == PlayMode.PRIVATE_CHAT.getValue()) {
                // Play mode returns to NONE only if it is still private chat; a different mode set
                // meanwhile is left alone.
                Logger.info("");
                playerManager.setPlayMode(PlayMode.NONE.getValue());
                playerManager.resetRemoteVideoState();
                Logger.info("🔥🔥🔥 重置主频道远程视频设置状态，防止使用旧TextureView");
            }

            // 清除所有私聊布局参数
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("");
                // Zero parameters clear the container's private-chat layout.
                layoutContainer.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);  // 每个参数都传0
                Logger.info("✅ 私聊参数已彻底清理，布局已重置");
            }

            Logger.info("✅ 私聊结束成功");

            // 通知私聊已结束
            notifyPrivateChatInactive();

            Logger.info("");

            // 重置远程用户和Canvas状态，确保下次通话从干净状态开始
            remoteUserJoined = false;
            remoteUid = 0;
            state = CanvasState.NOT_SET;
            canvasSetTime = 0;

            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + remoteUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + state);

            return 0;
        } catch (Exception e) {
            // Any exception during teardown returns 1; fields not yet reset keep their values.
            Logger.exception("", e);
            return 1;
        }
    }

    /**
     * 为View恢复子窗口显示
     *
     * @param smallWindow 小窗View
     */
    public final void restoreSmallWindowAlpha(View smallWindow) {
        // Restores the normalized sub slot's alpha for the given small-window view; does nothing
        // without a manager or slot.
        VideoViewManager manager = VideoViewManager.getInstance();
        if (manager == null) return;

        VideoViewSlot subSlot = manager.normalizeSubSlot();
        if (subSlot == null) return;

        restoreSubSlotAlpha(subSlot, smallWindow);
    }

    /**
     * 设置视频Canvas
     * 决定将本地视频和远程视频分别放在哪个窗口
     */
    public final void setupCanvas(VideoViewManager manager) {
        // Places both streams according to videoPositionRight and then re-shows the local view
        // through showView. Unlike configureCanvas it does not change state, canvasSetTime or
        // retryCount.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + videoPositionRight);

            ChannelManager ch = (engine != null) ? engine : ChannelManager.getInstance();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地="
                    + (ch != null ? ch.isCameraOn() : true) + NPStringFog.decode("") + remoteCameraEnabled);
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            String waitingMessage = NPStringFog.decode("");
            // true：本地→大窗口，远程→小窗口
            // false：本地→小窗口，远程→大窗口
            if (videoPositionRight) {
                // Right: local goes to the main view, and remote to the small window once the
                // target has joined.
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                setupLocalVideoToMainView(manager);

                // 远程已加入时，把远程画面移到小窗口
                if (remoteUid != 0) {
                    // The remote stream is placed only after its join has been seen; until then
                    // only the local side is bound.
                    if (remoteUserJoined) {
                        Logger.info(NPStringFog.decode(""));
                        moveRemoteToSmallWindow(manager, remoteUid);
                    } else {
                        Logger.info(waitingMessage);
                    }
                }
            } else {
                // Left: local goes to the small window, and remote to the main view once the
                // target has joined.
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→小窗口, 远程→大窗口");

                // 设置本地到小窗口
                attachPrivateChatVideo(manager, false);

                // 远程已加入时，把远程画面移到大窗口
                if (remoteUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info(NPStringFog.decode(""));
                        moveRemoteToLargeWindow(manager, remoteUid);
                    } else {
                        Logger.info(waitingMessage);
                    }
                }
            }

            // 显示调整后的视图
            showView(manager);

            Logger.info(NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * dp单位转换为px单位
     */
    public final int dpToPx(int dp) {
        // Converts dp to pixels using the display density of the first context found: the plugin's
        // app context, then the current container, then the player view.
        try {
            // 尝试多个来源获取Context
            Context context = FlutterPlayerKitV2Plugin.getAppContext();

            // 备选1：从布局容器获取
            if (context == null) {
                View layout = PlayerLayoutContainer.getCurrentInstance();
                if (layout != null) {
                    context = layout.getContext();
                }
            }

            // 备选2：从PlayerManager获取
            if (context == null) {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    PlayerVideoView playerView = playerManager.getPlayer();
                    if (playerView != null) {
                        View view = playerView.getView();
                        if (view != null) {
                            context = view.getContext();
                        }
                    }
                }
            }

            String prefix = NPStringFog.decode("");
            // 使用显示度量来转换dp到px
            if (context != null) {
                // Rounded to nearest: e.g. 182 dp at density 2.75 gives 500.5, which rounds to
                // 501.
                float density = context.getResources().getDisplayMetrics().density;
                int px = Math.round(dp * density);
                Logger.info(prefix + dp + NPStringFog.decode("") + density
                        + NPStringFog.decode("") + px);
                return px;
            }

            // 降级方案：使用默认密度2.0
            Logger.warn(NPStringFog.decode(""));
            // Without any context, density 2.0 is assumed and the result truncated, e.g. 182 dp
            // gives 364 px; an exception takes the same fallback.
            int px = (int) (dp * 2.0f);
            Logger.info(prefix + dp + NPStringFog.decode("") + px);
            return px;
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            // 异常降级方案：使用2.0的密度系数
            return (int) (dp * 2.0f);
        }
    }

    /**
     * 显示小窗口
     */
    public final void showSmallWindow(View smallWindow, PlayerLayoutContainer layoutContainer) {
        // Applies the video layout only when the view already has a size, then restores the sub
        // slot's alpha 100 ms later; a zero size is only logged.
        int width = smallWindow.getWidth();
        int height = smallWindow.getHeight();

        if (width > 0 && height > 0) {
            Logger.info(NPStringFog.decode("") + width + "" + height + "），显示小窗");
            layoutContainer.applyVideoLayout();
            // The alpha pass is delayed so it runs after the layout just applied.
            smallWindow.postDelayed(() -> restoreSmallWindowAlpha(smallWindow), 100L);
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }

    /**
     * Reveals the small window. It debounces calls within 100 ms unless the sub slot is nearly
     * transparent, pushes the saved parameters, then applies the video layout at once when the
     * right container is close to the expected size, re-lays out when it is not, or waits for a
     * global layout when it has no size yet.
     */
    public final void syncLayout() {
        //  先获取所有所需的值
        long currentTime = System.currentTimeMillis();
        // Milliseconds since the last pass that got past the debounce; used only while
        // isShowingSmallWindow is set.
        long timeDiff = currentTime - lastShowSmallWindowTime;

        boolean bypassDebounce = false;

        // 检查1: 已在小窗口中且在防抖时间内
        if (isShowingSmallWindow) {
            bypassDebounce = false;
            try {
                VideoViewManager vm = VideoViewManager.getInstance();
                if (vm != null) {
                    VideoViewSlot subSlot = vm.normalizeSubSlot();
                    if (subSlot != null && subSlot.isVisible()) {
                        float alpha = subSlot.getContainer().getAlpha();

                        // Alpha under 0.1 means the slot is effectively hidden, so the debounce is
                        // bypassed: alpha 0.05 with 40 ms since the last pass proceeds, while
                        // alpha 1.0 with 40 ms returns.
                        if (alpha < 0.1f) {
                            bypassDebounce = true;
                            Logger.warn(NPStringFog.decode("") + alpha + "");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

            // The 100 ms debounce applies only when not bypassed.
            if (!bypassDebounce && timeDiff < 100) {
                Logger.warn(NPStringFog.decode("") + timeDiff + NPStringFog.decode(""));
                return;
            }
        }

        // ✅ Step 2: 设置状态标志
        isShowingSmallWindow = true;
        // The flag and timestamp are set before any work; the finally block clears the flag again.
        lastShowSmallWindowTime = currentTime;

        Logger.info("" + (bypassDebounce ? "" : ""));

        try {
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn(NPStringFog.decode(""));
                // Without a container nothing can be shown, so the flag is cleared before
                // returning.
                isShowingSmallWindow = false;
                return;
            }

            if (smallVideoWidth > 0 && smallVideoHeight > 0) {
                Logger.info("" + smallVideoWidth + "" + smallVideoHeight);

                // The parameters are pushed on every pass so the container has current values
                // before sizes are compared.
                container.setPrivateChatLayoutParams(
                        smallVideoWidth,
                        smallVideoHeight,
                        rightViewTop,
                        rightViewPos
                );

                View rightView = container.getRightVideoContainer();
                if (rightView == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                // 获取实际显示尺寸
                int actualContainerWidth = rightView.getWidth();
                int actualContainerHeight = rightView.getHeight();

                final int expectedWidth = smallVideoWidth;
                final int expectedHeight = smallVideoHeight;

                // Sizes count as matched when equal, or both positive and within 9 px: expected
                // 364x616 with actual 360x610 matches, while 350x616 does not and leads to
                // updateLayout and a retry on the next frame.
                Logger.info("" + actualContainerWidth + "" + actualContainerHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

                // 检查实际尺寸是否接近预期
                boolean sizeMatched = (actualContainerWidth == expectedWidth && actualContainerHeight == expectedHeight) ||
                        (actualContainerWidth > 0 && actualContainerHeight > 0 &&
                                Math.abs(actualContainerWidth - expectedWidth) < 10 &&
                                Math.abs(actualContainerHeight - expectedHeight) < 10);

                // ✅ 条件判断：如果实际尺寸已经准备好且接近预期，直接应用 videoLayout
                if (actualContainerWidth > 0 && actualContainerHeight > 0) {
                    if (sizeMatched) {
                        Logger.info(NPStringFog.decode("") + actualContainerWidth + "" + actualContainerHeight + "");

                        container.applyVideoLayout();

                        rightView.postDelayed(() -> {
                            restoreSubSlotAlphaFor(rightView);
                        }, 100);

                        return;

                    } else {
                        Logger.warn(NPStringFog.decode("") +
                                actualContainerWidth + "" + actualContainerHeight +
                                NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");

                        // Size is off: layout is re-applied, and the show is retried on the next
                        // frame through showSmallWindow.
                        updateLayout();

                        rightView.post(() -> {
                            showSmallWindow(rightView, container);
                        });
                        return;
                    }
                }

                // ✅ 尺寸还没准备好，使用 GlobalLayoutListener 等待
                Logger.info(NPStringFog.decode(""));

                // No size yet: waits for the next global layout and removes the listener on its
                // first call; a dead observer means retrying syncLayout in 100 ms instead.
                android.view.ViewTreeObserver vto = rightView.getViewTreeObserver();
                if (!vto.isAlive()) {
                    Logger.warn(NPStringFog.decode(""));
                    new android.os.Handler(android.os.Looper.getMainLooper())
                            .postDelayed(() -> retrySyncLayout(), 100);
                    return;
                }

                vto.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The observer is fetched again because the one captured earlier may no
                        // longer be alive.
                        android.view.ViewTreeObserver vto = rightView.getViewTreeObserver();
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }

                        // 获取实际显示尺寸
                        int actualWidth = rightView.getWidth();
                        int actualHeight = rightView.getHeight();

                        Logger.info("" + actualWidth + "" + actualHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

                        // 检查实际尺寸是否接近预期
                        boolean sizeMatched = (actualWidth == expectedWidth && actualHeight == expectedHeight) ||
                                (actualWidth > 0 && actualHeight > 0 &&
                                        Math.abs(actualWidth - expectedWidth) < 10 &&
                                        Math.abs(actualHeight - expectedHeight) < 10);

                        if (actualWidth > 0 && actualHeight > 0) {
                            if (sizeMatched) {
                                Logger.info(NPStringFog.decode("") + actualWidth + "" + actualHeight + "");

                                container.applyVideoLayout();

                                rightView.postDelayed(() -> {
                                    restoreRightViewAlpha(rightView);

                                }, 100);
                            } else {
                                Logger.warn(NPStringFog.decode("") + actualWidth + "" + actualHeight +
                                        NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");

                                // Same recovery as the immediate path: re-layout, then apply on
                                // the next frame if a size exists by then.
                                updateLayout();

                                rightView.post(() -> {
                                    applyViewAfterLayout(rightView, container);
                                });
                            }
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    // Next-frame follow-up: applies the layout only if the view now has a size,
                    // then restores alpha 100 ms later.
                    public final void applyViewAfterLayout(View rightView, PlayerLayoutContainer container) {
                        int w = rightView.getWidth();
                        int h = rightView.getHeight();

                        if (w > 0 && h > 0) {
                            Logger.info(NPStringFog.decode("") + w + "" + h + "");

                            container.applyVideoLayout();

                            rightView.postDelayed(() -> {
                                restoreRightViewAlpha(rightView);
                            }, 100);
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    public final void restoreRightViewAlpha(View rightView) {
                        VideoViewManager vm = VideoViewManager.getInstance();
                        if (vm != null) {
                            VideoViewSlot subSlot = vm.normalizeSubSlot();
                            if (subSlot != null) {
                                restoreSubSlotAlpha(subSlot, rightView);
                            }
                        }
                    }

                });

                // Safety net: after 1 s, ensureLayoutApplied re-applies the layout and canvases if
                // the right container is still not visible.
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> {
                            ensureLayoutApplied(rightView, container);
                        }, 1000);

            } else {
                Logger.warn(NPStringFog.decode("") + smallVideoWidth + "" + smallVideoHeight + "");
            }

        } catch (Exception e) {
            // On any exception, falls back to updateLayout, configureCanvas and applyVideoLayout
            // when the sizes are known.
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);

            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (smallVideoWidth > 0 && smallVideoHeight > 0) {
                        Logger.info("" + smallVideoWidth + "" + smallVideoHeight + "");

                        updateLayout();

                        Logger.info("");

                        configureCanvas();
                        container.applyVideoLayout();

                    } else {
                        Logger.warn(NPStringFog.decode("") + smallVideoWidth + "" + smallVideoHeight + "");
                    }
                }
            } catch (Exception innerE) {
                Logger.exception(NPStringFog.decode("") + innerE.getMessage(), innerE);
            }

        } finally {
            // The flag is cleared on every exit, including the early returns inside the try.
            isShowingSmallWindow = false;
            Logger.info("");
        }
    }

    /**
     * 控制本地音频开关
     * @param enabled true：开启音频，false：关闭音频
     * @return 操作结果码：0表示成功，非0表示失败
     */
    public int setLocalAudioEnabled(boolean enabled) {
        // Saves the switch on the manager first, then applies it to the engine and returns the
        // engine's code. It returns 1 without a manager, without an engine or on an exception,
        // while the saved switch stays changed.
        Logger.info(NPStringFog.decode("") + enabled);

        ChannelManager manager = this.engine;
        if (manager == null) {
            manager = ChannelManager.getInstance();
        }

        if (manager != null) {
            // Saved before the engine call, so the setting survives even if the engine is missing
            // or rejects it.
            manager.setAudioEnabled(enabled);

            Logger.info("" + enabled);

            try {
                if (manager.getEngine() != null) {
                    Logger.info("" + enabled);

                    int result = manager.getEngine().enableLocalAudio(enabled);
                    Logger.info("" + result);

                    if (result == 0) {
                        Logger.info(NPStringFog.decode("") + enabled);
                    } else {
                        Logger.error(NPStringFog.decode("") + result);
                    }

                    return result;
                } else {
                    Logger.error(NPStringFog.decode(""));
                    // No engine: the saved switch stays changed but 1 is returned.
                    return 1;
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
                return 1;
            }
        } else {
            Logger.error(NPStringFog.decode(""));
            return 1;
        }
    }

    public final void retrySyncLayout() {
        syncLayout();
    }

  // track private chat start time
  public long privateChatStartTime = 0L;

  // 视频小窗尺寸
  public int customVideoWidth = 0;
  public int customVideoHeight = 0;  // track call type for audio routing

  // 停止状态锁，防止重复调用
  public volatile boolean stopInProgress = false;

  // 用户设置的本地视频开关状态
  public boolean localVideoEnabled = true;

  /**
   * start private chat
   */
  public int startPrivateChat(Map<String, Object> params) {
    // Entry for a new call. It clears pendingReset, takes targetUid, resets the join flag, forces
    // foreground and notes whether it came from local preview, then parses params and resolves the
    // manager and event center. It sets speaker routing by call type, joins, marks started, runs
    // startVideoSetup and notifies the bridge.
    Logger.info("" + params);

    // A reset left by the previous call's releaseVideoCanvases is cleared before anything else.
    clearPendingReset();

    // 提取远程用户ID
    Object targetUidObj = params.get("targetUid");
    if (targetUidObj != null) {
      try {
        // Parsed through toString so both 42 and "42" give 42; a failure is logged and the old
        // remoteUid kept, although applyCallParams below can still set it from a Number.
        remoteUid = Integer.parseInt(targetUidObj.toString());
        Logger.info(NPStringFog.decode("") + remoteUid + "");
      } catch (Exception e) {
        Logger.exception(NPStringFog.decode(""), e);
      }
    }

    // 重置远程用户加入状态
    remoteUserJoined = false;
    Logger.info("PKV2-FIX: [PrivateChat] 🔄 已重置远程用户加入状态");

    // Foreground is forced before setup, so startVideoSetup's background check takes the
    // publishing path.
    FlutterPlayerKitV2Plugin.forceForeground();
    Logger.info(NPStringFog.decode(""));

    try {
      // 检测是否从预览模式切换
      PlayerManager playerManager = PlayerManager.getInstance();
      // Coming from LOCAL_PREVIEW sets isFromPreviewMode, so local video stays in the main view
      // until the remote user joins.
      int currentMode = playerManager != null ? playerManager.getPlayState() : PlayMode.NONE.getValue();
      if (currentMode == PlayMode.LOCAL_PREVIEW.getValue()) {  // 预览模式
        Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，设置标志，等待远程用户加入后迁移本地视频");
        isFromPreviewMode = true;
      } else {
        isFromPreviewMode = false;
      }
      
      // new parameters parsing
      applyCallParams(params);

      // engine and event manager check
      if (engine == null || bridge == null) {
        // Dependencies are filled from the shared instances; return code 3 means they are still
        // missing.
        Logger.info("");

        // 尝试重新获取依赖项
        if (engine == null) {
          engine = ChannelManager.getInstance();
        }
        if (bridge == null) {
          bridge = EventCenter.getInstance();
        }

        // 再次检查
        if (engine == null || bridge == null) {
          Logger.error("" + (engine != null) +
              ", EventManager: " + (bridge != null));
          // 3 tells the caller the manager or event center could not be obtained.
          return 3;
        }

        Logger.info("✅ 成功获取所有依赖管理器实例");
      }

      // 根据通话类型设置默认音频路由
      if (engine != null && engine.getRtcEngine() != null) {
        // Only the exact value "CALL_TYPE_VIDEO" makes the speakerphone the default route; any
        // other or empty type passes false.
        boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
        engine.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
        Logger.info("" + (isVideoCall ? "" : "") + 
               " - callType: " + callType);
      }

      // join private chat channel
      int result = joinChannel();
      // A failed join returns its code before started is set, so no video setup runs.
      if (result != 0) {
        Logger.error("" + result);
        return result;
      }

      // private chat flag
      started = true;

      // started is set before startVideoSetup because configureCanvas and the retry paths it
      // triggers check it.
      startVideoSetup();

      // 记录私聊开始时间
      privateChatStartTime = System.currentTimeMillis();
      Logger.info("✅ 私聊开始成功，记录开始时间: " + privateChatStartTime);

      PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
      // The container's small-window flags are reset and its position synced with this controller
      // before the bridge is told the call is active.
      if (layout != null) {
        layout.resetSmallWindowFlags();
        Logger.info(NPStringFog.decode(""));
        // 确保layout容器的视频位置状态与PrivateChatController同步
        layout.setVideoPositionRight(videoPositionRight);
      } else {
        Logger.warn(NPStringFog.decode(""));
      }

      // Reported only after a successful join and video setup.
      notifyPrivateChatActive();

      return 0;

    } catch (Exception e) {
      Logger.exception("❌ 开始私聊失败", e);
      return 1;
    }
  }

    /**
     * 解析私聊参数：频道、token、双方uid、用户信息、视频参数和布局参数
     */
    public final void applyCallParams(Map<String, Object> params) {
        // Missing or mistyped values keep the current fields, except callType, which falls back to
        // empty. Layout keys are then handed to parseLayoutParams.
        channelName = getStringOrDefault(params, "channelId", channelName);
        token = getStringOrDefault(params, "token", token);
        // uid wins over selfUid: {uid: 7, selfUid: 9} gives 7, {selfUid: 9} gives 9, and neither
        // keeps the previous selfUid.
        selfUid = getIntOrDefault(params, "uid", getIntOrDefault(params, "selfUid", selfUid));
        remoteUid = getIntOrDefault(params, "targetUid", remoteUid);
        selfName = getStringOrDefault(params, "selfName", selfName);
        selfAvatarUrl = getStringOrDefault(params, "selfAvatarUrl", selfAvatarUrl);
        targetName = getStringOrDefault(params, "targetName", targetName);
        targetAvatarUrl = getStringOrDefault(params, "targetAvatarUrl", targetAvatarUrl);
        encoderWidth = getIntOrDefault(params, "width", encoderWidth);
        encoderHeight = getIntOrDefault(params, "height", encoderHeight);
        frameRate = getIntOrDefault(params, "fps", frameRate);
        // Unlike the other fields, a missing callType is not kept but reset to empty.
        callType = getStringOrDefault(params, "callType", "");
        parseLayoutParams(params);
    }

  /**
   * control local video
   *
   * @param enabled whether to enable local video
   * @return operation result
   */
  public int setLocalVideoEnabled(boolean enabled) {
    // Records the switch locally and in the manager's preview state. On enable it rebinds local
    // video on its current side and, in the foreground, re-enables capture, starts preview and
    // republishes if in the channel; on disable it mutes the stream and stops preview. A zero
    // result updates visibility.
    Logger.info(NPStringFog.decode("") + enabled);

    // 记录用户的视频开关设置
    localVideoEnabled = enabled;
    Logger.info("PKV2-I: [PrivateChat] 💾 本地视频状态已记录: " + enabled);

    ChannelManager channelManager = this.engine;
    if (channelManager == null) {
      channelManager = ChannelManager.getInstance();
    }

    if (channelManager != null) {
      // 保存用户的视频设置到预览状态
      channelManager.saveVideoEnabled(enabled);
      // The preview state keeps the choice for later video setups.
      Logger.info("[PrivateChat] 💾 用户视频设置已保存到预览状态: " + enabled);
      
      try {
        if (channelManager.getRtcEngine() != null) {
          Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + enabled);
          
          int result;
          if (enabled) {
            Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
              // Local video is rebound on its current side: the main view when videoPositionRight,
              // otherwise the small window with the container check skipped.
              if (videoPositionRight) {
                setupLocalVideoToMainView(videoViewManager);
              } else {
                attachPrivateChatVideo(videoViewManager, true);
              }
            } else {
              Logger.warn(NPStringFog.decode(""));
              // Without a view manager the full configureCanvas path is used instead.
              configureCanvas();
            }

            boolean isInBackground = FlutterPlayerKitV2Plugin.isInBackground();
            // result stays 0 in the background or outside the channel, so those paths still report
            // success and update the UI.
            result = 0;
            if (isInBackground) {
              Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，跳过视频发布恢复");
            } else {
              // 强制恢复本地推流
              Logger.info("PKV2-I: [PrivateChat] 🔄 强制恢复本地推流状态（无论对方状态如何）");
              
              // Step 1: 恢复本地视频采集和推流 - enableLocalVideo + startPreview
              Logger.info("PKV2-I: [PrivateChat] 📹 Step1: 启用视频采集 - enableLocalVideo(true)结果: " + channelManager.getRtcEngine().enableLocalVideo(true));
              Logger.info("PKV2-I: [PrivateChat] 🎥 Step2: 启动预览 - startPreview结果: " + channelManager.getRtcEngine().startPreview());
              
              // Step 2: 恢复频道选项 - 发布视频和音频流
              boolean inChannel = channelManager.isInChannel();
              Logger.info("PKV2-I: [PrivateChat] 🔍 Step3: 检查频道状态 - 已加入: " + inChannel);
              
              // Media options and unmuting apply only inside a channel.
              if (inChannel) {
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.publishCameraTrack = true;
                options.publishMicrophoneTrack = true;
                result = channelManager.getRtcEngine().updateChannelMediaOptions(options);
                Logger.info("PKV2-I: [PrivateChat] 📡 Step4: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + result);
                
                // 确保本地视频流取消静音
                result = channelManager.getRtcEngine().muteLocalVideoStream(false);
                Logger.info("" + result);
              } else {
                Logger.warn(NPStringFog.decode(""));
              }
            }
          } else {
            // 摄像头关闭：使用 muteLocalVideoStream(true) 暂停推流
            result = channelManager.getRtcEngine().muteLocalVideoStream(true);
            Logger.info("" + result);
            // Preview stops only if the mute succeeded; the returned code is then stopPreview's.
            if (result == 0) {
              // 停止预览
              result = channelManager.getRtcEngine().stopPreview();
              Logger.info("" + result);
            }
          }
          
          Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + result + 
                  (result == 0 ? NPStringFog.decode("") : NPStringFog.decode("")));

          // Only a zero result updates visibility; otherwise the code is returned after logging.
          if (result == 0) {
            // 刷新UI显示状态：启用时显示本地视频，禁用时显示头像
            Logger.info(NPStringFog.decode("") + (enabled ? "" : ""));
            PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
            Logger.info("" + (layout != null ? "" : "null"));

            if (layout != null) {
              Logger.info("PKV2-I: [PrivateChat] 🎭 当前布局模式: " + layout.getCurrentMode());
              Logger.info("PKV2-I: [PrivateChat] 💡 用户摄像头状态: " + (enabled ? "" : ""));

              // 用户关闭摄像头：显示头像背景；用户开启摄像头：显示视频画面
              Logger.info("PKV2-I: [PrivateChat] 🎯 开始更新UI显示状态 - " + (enabled ? "显示视频画面" : "显示头像背景"));
              Logger.info("");
              Logger.info("PKV2-I: [PrivateChat] 📱 更新本地视频显示: " + (enabled ? "" : ""));
              setVideoVisibility(enabled, remoteCameraEnabled);
              Logger.info(NPStringFog.decode(""));
              return result;
            }
            Logger.warn(NPStringFog.decode(""));
            // Without a container the remote side is assumed visible.
            setVideoVisibility(enabled, true);
            return result;
          }
          Logger.error(NPStringFog.decode("") + result);
          return result;
        } else {
          Logger.error(NPStringFog.decode(""));
          return 1;
        }
      } catch (Exception e) {
        Logger.error(NPStringFog.decode("") + e.getMessage());
        return 1;
      }
    }

    Logger.error(NPStringFog.decode(""));
    return 1;
  }

  /**
   * 本地视频容器不可见时，确保已应用正确的私聊小窗布局
   */
  public final void ensureLayoutApplied(View localVideoContainer, PlayerLayoutContainer layoutManager) {
    // Safety net 1 s after syncLayout: if the local video container still is not visible and the
    // sizes are known, it re-applies the layout and canvases. With no target uid, it also unbinds
    // the remote canvas for uid 0.
    if (localVideoContainer.getVisibility() != View.VISIBLE) {
      Logger.warn(NPStringFog.decode(""));

      // 先应用我们计算的布局到容器
      if (smallVideoWidth > 0 && smallVideoHeight > 0) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: " +
            smallVideoWidth + "" + smallVideoHeight + "");
        applyPrivateChatLayout();

        Logger.info("");
        configureCanvas();

        // With no target yet, the remote canvas for uid 0 is bound to no view.
        if (remoteUid == 0) {
          Logger.info("");
          try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null && videoViewManager.layoutContainer != null) {
              if (engine != null && engine.getRtcEngine() != null) {
                VideoCanvas remoteVideoCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                engine.getRtcEngine().setupRemoteVideo(remoteVideoCanvas);
                Logger.info(NPStringFog.decode(""));
              }
            }
          } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
          }
        }

        // 然后触发布局更新，让布局容器应用我们设置的参数
        Logger.info("");
        // The video layout is applied last, after the parameters and canvases above.
        layoutManager.applyVideoLayout();
      } else {
        Logger.warn(NPStringFog.decode("") +
            smallVideoWidth + "" + smallVideoHeight +
            "），跳过显示，等待参数设置完成");
      }
    }
  }

  /**
   * stop private chat
   */
  public int stopPrivateChat() {
    // Guarded wrapper: a second call while one is running returns 0 at once, and the flag is
    // released in finally even if endPrivateChat throws.
    Logger.info("");

    // 防止重复调用
    if (stopInProgress) {
      Logger.warn(NPStringFog.decode(""));
      return 0; // 返回成功
    }

    // 设置正在停止的标志
    stopInProgress = true;
    Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置停止状态锁，开始清理流程");

    try {

      return endPrivateChat();

    } finally {
      // 确保无论成功还是失败都重置标志
      stopInProgress = false;
      Logger.info("PKV2-FIX: [PrivateChat] 🔓 已释放停止状态锁");
    }
  }

    /**
     * 容器已存在时应用已保存的头像信息
     */
    public void applySavedAvatarInfo() {
        // Re-applies the stored avatar info when a current container exists; nothing happens
        // without one.
        try {
            // True unless all four fields are null; empty strings still count as present.
            boolean hasParams = selfName != null || selfAvatarUrl != null ||
                    targetName != null || targetAvatarUrl != null;

            if (!hasParams) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode(""));
            applyAvatarInfo();

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 刷新布局
     */
    public final void refreshLayout() {
        // Re-applies avatars for the current position through applyAvatarInfo, but only when a
        // container has been stored with setLayoutContainer.
        try {
            Logger.info("" + (videoPositionRight ? "" : ""));

            // Checks the stored field, although applyAvatarInfo itself prefers the current
            // instance.
            if (layoutContainer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            applyAvatarInfo();

            Logger.info("");

        } catch (Exception e) {
            Logger.exception("", e);
        }
    }

    /**
     * 显示视图，取消隐藏
     */
    public final void showView(VideoViewManager manager) {
        // Makes local video visible on its current side, together with its parent: the main view
        // when videoPositionRight, the small one otherwise. It skips when the manager reports the
        // camera off; with no manager it proceeds.
        try {
            ChannelManager eng = engine != null ? engine : ChannelManager.getInstance();
            // 拿不到管理器时照常显示，只有明确禁止时才跳过
            if (eng != null && !eng.isCameraOn()) {
                Logger.info("");
                return;
            }

            // 查找视图
            TextureView view;
            // The view is picked by where local video sits, not by where remote video sits.
            if (videoPositionRight) {
                view = manager.getMainTextureView();
                Logger.info("");
            } else {
                view = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                Logger.info("");
            }

            if (view != null) {
                // 显示 view
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1.0f);
                view.setZ(10.0f);  // 设置高Z顺序，确保在最上层

                // 同时显示父容器
                ViewParent parent = view.getParent();
                // The parent is shown as well, since a hidden parent would hide the view.
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    parentView.setVisibility(View.VISIBLE);
                    parentView.setAlpha(1.0f);
                }

                // A next-frame layout and redraw make the change take effect.
                view.post(() -> {
                    view.requestLayout();
                    view.invalidate();
                    Logger.info(NPStringFog.decode(""));
                });

                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 按视频位置先设置一路画面，0.05秒后再设置另一路
     */
    public final void setupVideoView(VideoViewManager manager) {
        // Binds the stream that takes the main view first, then the other 50 ms later on a
        // separate main-loop turn.
        try {
            if (videoPositionRight) {
                Logger.info(NPStringFog.decode(""));

                // 本地视频放到主视图
                setupLocalVideoToMainView(manager);

                // 0.05秒后远端放到小视图
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Remote goes to the small window once local is in the main view.
                    attachRemoteView(manager);
                }, 50L);

            } else {
                Logger.info(NPStringFog.decode(""));

                // 远端视频放到大窗口
                moveRemoteToLargeWindow(manager, remoteUid);

                // 0.05秒后附加本地视频
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    attachLocalView(manager);
                }, 50L);
            }
            Logger.info(NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 把远端移到小窗口
     */
    public final void attachRemoteView(VideoViewManager manager) {
        // Uses the stored remoteUid.
        moveRemoteToSmallWindow(manager, remoteUid);
    }

    /**
     * 附加本地视频
     */
    public final void attachLocalView(VideoViewManager manager) {
        // Always runs the container check before attaching.
        attachPrivateChatVideo(manager, false);
    }

    /**
     * 切换摄像头，成功后切换镜像状态
     */
    public int switchCamera() {
        // Switches camera and, on success, flips mirrorEnabled and rebuilds the encoder
        // configuration with it: mirror on plus a successful switch gives mirror off. It returns
        // the engine code, or 1 without a manager, without an engine or on an exception.
        Logger.info("" + (mirrorEnabled ? "" : "") + "");

        if (engine == null) {
            Logger.info(NPStringFog.decode(""));
            // Falls back to the shared instance and keeps it bound for later calls.
            engine = ChannelManager.getInstance();
            if (engine == null) {
                Logger.error(NPStringFog.decode(""));
                return 1;
            }
            Logger.info(NPStringFog.decode(""));
        }

        try {
            if (engine.getEngine() == null) {
                Logger.error(NPStringFog.decode(""));
                return 1;
            }

            Logger.info("");
            int result = engine.getEngine().switchCamera();
            Logger.info("" + result);

            // Only a successful switch flips the mirror; a failure is logged with its message from
            // getErrorMessage.
            if (result == 0) {
                mirrorEnabled = !mirrorEnabled;
                Logger.info(NPStringFog.decode("") +
                        (mirrorEnabled ? "" : ""));

                // 切换编码器镜像配置
                applyEncoderMirrorConfig();
                return result;
            } else {
                Logger.error(NPStringFog.decode("") + result);
                Logger.error(NPStringFog.decode("") + getErrorMessage(result));
                return result;
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            Logger.error(NPStringFog.decode("") + Log.getStackTraceString(e));
            return 1;
        }
    }

    /**
     * 更新布局
     */
    public final void updateLayout() {
        // Brings the container into the private-chat layout. An unmeasured container defers to
        // applyLayout. In another mode it switches with the saved parameters and arms the
        // first-frame wait; in private-chat mode it arms the wait according to the right
        // container's visibility. Finally the sub slot view is placed in the right container.
        try {
            PlayerManager manager = PlayerManager.getInstance();
            if (manager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            PlayerVideoView player = manager.getPlayer();
            if (player == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            PlayerLayoutContainer container = player.getLayoutContainer();
            if (container == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            /*
             * 容器尚未测量完成时，等布局后再处理
             */
            int width = container.getWidth();
            int height = container.getHeight();

            // Not measured yet: applyLayout retries after the next layout pass.
            if (width <= 0 || height <= 0) {
                Logger.warn(NPStringFog.decode("") + width + "" + height + "");
                container.post(() -> applyLayout(container));
                return;
            }

            /*
             * 根据容器模式处理
             */
            PlayerLayoutContainer.LayoutMode currentMode = container.getCurrentMode();
            // Switching needs both sizes; without them only a warning is logged.
            if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                Logger.warn(NPStringFog.decode("") + currentMode + "");

                if (smallVideoWidth > 0 && smallVideoHeight > 0) {
                    container.setPrivateChatLayoutParams(smallVideoWidth, smallVideoHeight, rightViewTop, rightViewPos);
                    container.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    Logger.info(NPStringFog.decode(""));
                    // The 1 s timeout runs showAfterModeSwitchTimeout in case no first frame
                    // clears the flag.
                    waitingForSmallWindowFirstFrame = true;
                    Logger.info("");

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showAfterModeSwitchTimeout();
                    }, 1000L);
                } else {
                    Logger.warn(NPStringFog.decode("") + smallVideoWidth + "" + smallVideoHeight + "");
                }
            } else {
                /*
                 * 已是私聊模式，检查右侧容器是否可见
                 */
                Logger.info(NPStringFog.decode(""));

                View rightContainer = container.getRightVideoContainer();
                boolean rightViewVisible = false;
                if (rightContainer != null) {
                    int containerWidth = rightContainer.getWidth();
                    int containerHeight = rightContainer.getHeight();
                    int visibility = rightContainer.getVisibility();
                    rightViewVisible = containerWidth > 0 && containerHeight > 0 && visibility == View.VISIBLE;
                }

                // Hidden right container with known sizes: waitForFirstFrame applies the layout
                // and sets its own 1 s timer. Visible container: only the flag and timer are
                // armed.
                if (!rightViewVisible && smallVideoWidth > 0 && smallVideoHeight > 0) {
                    Logger.info("");
                    new Handler(Looper.getMainLooper()).post(() -> waitForFirstFrame(container));
                } else if (rightViewVisible) {
                    Logger.info(NPStringFog.decode(""));
                    // Already visible: the wait flag keeps syncLayout from running until the first
                    // frame or the 1 s timeout.
                    waitingForSmallWindowFirstFrame = true;
                    Logger.info("");

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showWhenFirstFrameReady();
                    }, 1000L);
                }
            }

            // Runs in both mode branches, making sure the sub slot view sits in the right
            // container.
            attachVideoToRightContainer(container);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 清空本地和远端画布，0.1秒后重新设置视频视图
     */
    public final void rebindVideoCanvases(VideoViewManager manager) {
        // Unbinds local and remote canvases, then reruns setupVideoView after 100 ms. Each unbind
        // has its own try so one failure does not skip the other.
        Logger.info("");
        ChannelManager channelManager = engine;
        if (channelManager != null && channelManager.getEngine() != null) {
            Logger.info(NPStringFog.decode(""));
            try {
                VideoCanvas canvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                int result = engine.getEngine().setupLocalVideo(canvas);
                Logger.info(NPStringFog.decode("") + result);
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            Logger.info(NPStringFog.decode("") + remoteUid + "");
            try {
                VideoCanvas canvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                int result = engine.getEngine().setupRemoteVideo(canvas);
                Logger.info(NPStringFog.decode("") + result);
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            // The 100 ms gap separates the unbinds from the new binds.
            new Handler(Looper.getMainLooper()).postDelayed(() -> setupVideoView(manager), 100L);
            return;
        }
        Logger.error(NPStringFog.decode(""));
    }

    // 远程用户麦克风开关状态
    public boolean remoteAudioEnabled = true;

    /**
     * 从 Map 参数中安全获取 int 值
     */
    public final int getIntOrDefault(Map map, String key, int defaultValue) {
        // Any Number is truncated to int, e.g. 30.9 gives 30; strings such as "30", and null, fall
        // to the default.
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    // ==================== Surface 生命周期管理 ====================

    /**
     * 等待两个 Surface 就绪后设置 Canvas，未就绪时每 300ms 检查一次，最多 3 次
     *
     * @param videoViewManager VideoViewManager实例
     */
    public final void waitForSurfaces(VideoViewManager videoViewManager, TextureView mainTV, TextureView subTV) {
        // 准备完成计数器（0=未完成, 1=至少一个完成, 2=全部完成）
        AtomicInteger readyCount = new AtomicInteger(0);
        // Counts ready surfaces from 0 to 2. Each unready surface gets a one-shot listener that
        // adds to the count and triggers setup at 2. Checks run every 300 ms up to 3 times, and
        // the third check sets up anyway. proceeded ensures setup runs only once, whichever path
        // wins.
        AtomicBoolean proceeded = new AtomicBoolean(false);

        // setup goes through notifyReady, which posts runDelayedCanvasSetup to the main looper
        // after claiming proceeded.
        Runnable setup = () -> notifyReady(proceeded, readyCount, videoViewManager);

        // Surfaces that already exist are counted at once; only missing ones get a listener.
        if (!mainTV.isAvailable()) {
            mainTV.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (!isPrivateChatActive()) {
                        Logger.warn(NPStringFog.decode(""));
                        mainTV.setSurfaceTextureListener(null);
                        return;
                    }
                    Logger.info(NPStringFog.decode("") + w + "" + h + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u4e3b\u7a97\u53e3Surface\u56de\u8c03\u89e6\u53d1\uff0c\u5f53\u524d\u51c6\u5907\u6570: "
                            + (readyCount.get() + 1) + "/2");
                    mainTV.setSurfaceTextureListener(null);
                    // The second surface to arrive triggers setup; the first only adds to the
                    // count.
                    if (readyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6240\u6709Surface\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1Canvas\u8bbe\u7f6e");
                        setup.run();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {

                }
            });
        } else {
            // Main surface already exists.
            readyCount.incrementAndGet();
        }

        if (!subTV.isAvailable()) {
            subTV.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (!isPrivateChatActive()) {
                        Logger.warn(NPStringFog.decode(""));
                        subTV.setSurfaceTextureListener(null);
                        return;
                    }
                    Logger.info(NPStringFog.decode("") + w + "" + h + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u5c0f\u7a97\u53e3Surface\u56de\u8c03\u89e6\u53d1\uff0c\u5f53\u524d\u51c6\u5907\u6570: "
                            + (readyCount.get() + 1) + "/2");
                    subTV.setSurfaceTextureListener(null);
                    if (readyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6240\u6709Surface\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1Canvas\u8bbe\u7f6e");
                        setup.run();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {

                }
            });
        } else {
            readyCount.incrementAndGet();
        }

        // Both surfaces already exist: setup runs now and no timed checks are scheduled.
        if (readyCount.get() >= 2) {
            setup.run();
            return;
        }

        // Counts the timed checks; it is separate from the retryCount field.
        java.util.concurrent.atomic.AtomicInteger retryCount = new java.util.concurrent.atomic.AtomicInteger(0);
        final Runnable[] checkRunnable = new Runnable[1];
        checkRunnable[0] = new Runnable() {
            @Override
            public void run() {
                // If the call has ended, the listeners are removed and no setup runs.
                if (!isPrivateChatActive()) {
                    Logger.warn(NPStringFog.decode(""));
                    if (proceeded.compareAndSet(false, true)) {
                        mainTV.setSurfaceTextureListener(null);
                        subTV.setSurfaceTextureListener(null);
                    }
                    return;
                }

                int count = retryCount.incrementAndGet();
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 Surface\u7b49\u5f85\u68c0\u67e5 (" + count
                        + "/3" + NPStringFog.decode("") + readyCount.get() + "/2");

                // Both ready: setup runs here unless a listener already ran it.
                if (readyCount.get() >= 2) {
                    if (proceeded.compareAndSet(false, true)) {
                        Logger.info(NPStringFog.decode("") + count + "");
                        runDelayedCanvasSetup(videoViewManager);
                    }
                    return;
                }

                // Checks 1 and 2 reschedule; check 3 forces setup. Timeline: checks at 300, 600
                // and 900 ms.
                if (count < 3) {
                    Logger.info(NPStringFog.decode(""));
                    new Handler(Looper.getMainLooper()).postDelayed(checkRunnable[0], 300L);
                } else {
                    // Forced setup after the last check, with both listeners removed so they
                    // cannot run setup again.
                    if (proceeded.compareAndSet(false, true)) {
                        Logger.warn(NPStringFog.decode(""));
                        Logger.warn("" + readyCount.get() + "/2");
                        Logger.warn(NPStringFog.decode("") + (mainTV.isAvailable() ? "" : "") + NPStringFog.decode("") + (subTV.isAvailable() ? "" : ""));
                        Logger.warn(NPStringFog.decode(""));
                        mainTV.setSurfaceTextureListener(null);
                        subTV.setSurfaceTextureListener(null);
                        runDelayedCanvasSetup(videoViewManager);
                    }
                }
            }
        };

        // The first check runs 300 ms after the listeners are installed.
        new Handler(Looper.getMainLooper()).postDelayed(checkRunnable[0], 300L);
    }

    /**
     * 通知准备完成并设置Canvas
     */
    public final void notifyReady(AtomicBoolean proceeded, AtomicInteger readyCount, VideoViewManager videoViewManager) {
        // Only the first caller to claim proceeded schedules setup; later callers do nothing.
        if (proceeded.compareAndSet(false, true)) {
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u51c6\u5907\u5b8c\u6210\u6570\u91cf: " + readyCount.get() + "/2");
            new Handler(Looper.getMainLooper()).post(() -> runDelayedCanvasSetup(videoViewManager));
        }
    }

    // ========== 音视频控制 ==========

    /**
     * 通过事件中心发送音频开关事件
     *
     * @param uid    目标用户ID
     * @param enable 是否启用
     */
    public final void setAudioStream(int uid, boolean enable) {
        // Sends startAudio or stopAudio with the uid through the shared EventCenter, not through
        // the bound bridge.
        try {
            String audioAction = enable ? "startAudio" : "stopAudio";
            Logger.info("" + audioAction + " UID=" + uid);

            // 通过 EventCenter 发送音频控制事件
            EventCenter.getInstance().sendEvent(audioAction, uid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }
    }

    /**
     * 从 Map 参数中安全获取 String 值
     */
    public final String getStringOrDefault(Map map, String key, String defaultValue) {
        // Non-String values, including null and numbers, give the default.
        Object v = map.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /**
     * 通过事件中心发送视频开关事件
     */
    public final void setVideoStream(int uid, boolean enable) {
        // Sends startTarVideo or stopTarVideo with the uid through the shared EventCenter.
        try {
            String videoAction = enable ? "startTarVideo" : "stopTarVideo";
            Logger.info("" + videoAction + " UID=" + uid);

            // 通过 EventCenter 发送视频控制事件
            EventCenter.getInstance().sendEvent(videoAction, uid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }
    }

    /**
     * Readable label for log lines, e.g. 4 gives "INVISIBLE(4)"; unknown values are printed as
     * given.
     */
    public final String visibilityName(int vis) {
        switch (vis) {
            case View.VISIBLE:
                return "VISIBLE(0)";
            case View.INVISIBLE:
                return "INVISIBLE(4)";
            case View.GONE:
                return "GONE(8)";
        }
        return "UNKNOWN(" + vis + ")";
    }

    public final void notifyPrivateChatActive() {
        // The payload carries isActive true plus both uids; nothing is sent when no bridge is
        // bound.
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.TRUE);
            data.put("selfUid", selfUid);
            data.put("targetUid", remoteUid);
            bridge.sendEvent("onPrivateChatStateChanged", data);
        }
    }

    /**
     * 处理首帧事件：小窗首帧到达时显示小窗，主窗 playMode 7 首帧时延迟 500ms 处理
     */
    public final void handleFirstFrameEvent(Object event) {
        // Acts only while started and waiting. Frames from the secondary channel, or from position
        // right or bottom in private-chat play mode, show the small window now. A private-chat
        // main-channel frame schedules a single 500 ms fallback show, and anything else is
        // dropped.
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d handleFirstFrameEvent \u88ab\u8c03\u7528 - isPrivateChatActive: " + started
                + ", waitingForSmallWindowFirstFrame: " + waitingForSmallWindowFirstFrame);
        if (!started) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        if (!waitingForSmallWindowFirstFrame) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        try {
            if (event instanceof Map) {
                Map<?, ?> data = (Map<?, ?>) event;
                String channelType = (String) data.get("channelType");
                String position = (String) data.get("position");
                Object playModeValue = data.get("playMode");
                Integer playMode;
                // playMode may arrive as Integer or another Number; any other value is treated as
                // absent.
                if (playModeValue instanceof Integer) {
                    playMode = (Integer) playModeValue;
                } else if (playModeValue instanceof Number) {
                    playMode = ((Number) playModeValue).intValue();
                } else {
                    playMode = null;
                }
                Logger.info(NPStringFog.decode("")
                        + channelType + ", position: " + position + ", playMode: " + playMode);
                // A secondary-channel frame shows the window whatever its position or mode.
                if ("secondary".equals(channelType)) {
                    Logger.info(NPStringFog.decode(""));
                } else if ("right".equals(position) || "bottom".equals(position)) {
                    // Right or bottom frames count only in private-chat play mode.
                    if (playMode == null || playMode.intValue() != PlayMode.PRIVATE_CHAT.getValue()) {
                        return;
                    }
                    Logger.info(NPStringFog.decode(""));
                } else {
                    // Main-channel frames in private-chat mode do not show the window directly but
                    // start the 500 ms fallback in showAfterDelay.
                    if (playMode != null && playMode.intValue() == PlayMode.PRIVATE_CHAT.getValue() && "main".equals(channelType)) {
                        if (delayedShowPending) {
                            Logger.debug(NPStringFog.decode(""));
                            return;
                        }
                        Logger.info(NPStringFog.decode(""));
                        // Only one fallback is pending at a time; a repeat frame returns above.
                        delayedShowPending = true;
                        delayHandler = new Handler(Looper.getMainLooper());
                        delayedShowTask = () -> showAfterDelay();
                        delayHandler.postDelayed(delayedShowTask, 500L);
                    }
                    return;
                }
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfac \u6536\u5230\u5c0f\u7a97\u9996\u5e27\u4e8b\u4ef6\uff0c\u73b0\u5728\u663e\u793a\u5c0f\u7a97");
                // The fallback is cancelled first so the window is shown only once, from this
                // path.
                cancelPendingShow();
                waitingForSmallWindowFirstFrame = false;
                new Handler(Looper.getMainLooper()).post(() -> showSmallWindow());
                return;
            }
            // Non-map events are logged with their class and ignored.
            Logger.warn(NPStringFog.decode("")
                    + (event != null ? event.getClass().getName() : "null"));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    /**
     * Only isActive false is sent, with no uids.
     */
    public final void notifyPrivateChatInactive() {
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.FALSE);
            bridge.sendEvent("onPrivateChatStateChanged", data);
        }
    }

    public boolean isLocalAudioEnabled() {
        return autoSwap;
    }

    /**
     * Sends the side local video now occupies as isRight.
     */
    public final void notifyPositionSwitched() {
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isRight", videoPositionRight);
            bridge.sendEvent("onPrivateChatPositionSwitched", data);
        }
    }

    public boolean isPrivateChatActive() {
        return this.started;
    }

    /**
     * 远程用户音频状态变化：0=STOPPED，1=STARTING，2=DECODING
     */
    public void onRemoteAudioStateChanged(int uid, int state, int reason) {
        // Maps remote audio states to remoteAudioEnabled: 0 means off, 1 or 2 mean on, and any
        // other value keeps the current state. Only a change sends startAudio or stopAudio;
        // STOPPED while already off just logs.
        if (uid != remoteUid) {
            return;
        }
        Logger.info("" + uid + ", State: " + state + ", Reason: " + reason);
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d \u5f53\u524disRemoteAudioEnabled\u72b6\u6001: " + remoteAudioEnabled);
        // Starting from the current value means unknown states leave it unchanged.
        boolean enabled = remoteAudioEnabled;
        if (state == 0) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u5173\u95ed\u4e86\u9ea6\u514b\u98ce (state=STOPPED, reason="
                    + reason + ")");
            enabled = false;
        } else if (state == 1) {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa4 \u8fdc\u7a0b\u7528\u6237\u97f3\u9891\u542f\u52a8\u4e2d (state=STARTING, reason="
                    + reason + ")");
            enabled = true;
        } else if (state == 2) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0a \u8fdc\u7a0b\u7528\u6237\u97f3\u9891\u6b63\u5728\u64ad\u653e (state=DECODING, reason="
                    + reason + ")");
            enabled = true;
        }
        Logger.info(new StringBuilder().append("PKV2-I: [PrivateChat] \ud83d\udd0d \u65b0\u72b6\u6001: ").append(enabled)
                .append(NPStringFog.decode("")).append(remoteAudioEnabled)
                .append(NPStringFog.decode("")).append(enabled != remoteAudioEnabled).toString());
        // A change is stored and forwarded as an audio event; no change only logs.
        if (enabled != remoteAudioEnabled) {
            remoteAudioEnabled = enabled;
            Logger.info(NPStringFog.decode("") + remoteAudioEnabled);
            setAudioStream(uid, enabled);
            return;
        }
        Logger.warn(NPStringFog.decode("") + remoteAudioEnabled + ")");
    }

    public boolean isRemoteCameraEnabled() {
        return remoteCameraEnabled;
    }

    /**
     * 私聊是否处于活动状态
     */
    public boolean isPrivateChatActive = false;

    /**
     * 视频位置是否在右侧（本地视频在大窗口，远程视频在小窗口）
     */
    public boolean isVideoPositionRight = false;

    /**
     * 普通聊天Canvas设置状态
     */
    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    /**
     * Canvas设置开始时间
     */
    public volatile long canvasSetStartTime = 0L;

    /**
     * 待处理的头像信息
     */
    public String pendingAvatarUrl = "";
    public String pendingAvatarName = "";
    public String pendingAvatarUid = "";
    public String pendingAvatarExtra = "";
    public boolean hasPendingAvatar = false;

    /**
     * 小窗状态
     */
    public int smallWindowX = 0;
    public int smallWindowY = 0;
    public int avatarLeft = 0;
    public int avatarTop = 0;
    public int avatarWidth = 0;
    public int avatarHeight = 0;
    public int smallWindowWidth = 0;
    public int smallWindowHeight = 0;

    /**
     * 目标用户UID
     */
    public int targetUid = 0;

    /**
     * 远程视频是否已就绪
     */
    public volatile boolean isRemoteVideoReady = false;

    /**
     * 设置Canvas（视频）对象
     */
    public void configureCanvas() {
        // Central canvas setup. It marks SETTING and stamps the time, resolves preview mode, runs
        // updateLayout and logs view states, then binds local and remote streams according to
        // videoPositionRight and isFromPreviewMode. It ends in SET_LOCAL_ONLY, SET_COMPLETE, or
        // SETTING when the small surface is not ready; a missing engine or an exception reverts to
        // NOT_SET.
        Logger.info(NPStringFog.decode(""));
        Logger.info("" + videoPositionRight);

        // 重置状态
        state = CanvasState.SETTING;
        canvasSetTime = System.currentTimeMillis();
        boolean remoteCanvasSet = false;
        // retryCount is zeroed on every run, so retrySetup's limit counts from the latest
        // configureCanvas.
        retryCount = 0;
        Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置状态已更新: SETTING, 时间: " + canvasSetTime);

        ChannelManager channelManager = engine;
        // No engine: the state goes back to NOT_SET so a later retrySetup treats it as never set
        // up.
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error(NPStringFog.decode(""));
            state = CanvasState.NOT_SET;
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info(NPStringFog.decode(""));

        try {
            // 🔥 双重检查：确保预览模式状态正确
            // 如果该标志为true但isPrivateChatActive为false，说明是异常状态，清除该标志
            if (isFromPreviewMode && !started) {
                // A preview flag left set while the call is not started is out of date and is
                // cleared.
                Logger.warn(NPStringFog.decode(""));
                Logger.warn("PKV2-W: [PrivateChat]   isPrivateChatActive=false, isFromPreviewMode=true");
                isFromPreviewMode = false;
            } else {
                Logger.info(NPStringFog.decode("")
                        + isFromPreviewMode + " (isPrivateChatActive=" + started + "");
            }
            boolean localCanvasSuccess = true;

            // 🔥 检测当前是否处于预览模式
            if (!isFromPreviewMode) {
                // Even when startPrivateChat did not set it, being in LOCAL_PREVIEW now sets the
                // flag, so local video stays in the main view until the remote user joins.
                PlayerManager playerManager = PlayerManager.getInstance();
                int currentMode = playerManager != null ? playerManager.getPlayState() : PlayMode.NONE.getValue();
                if (currentMode == PlayMode.LOCAL_PREVIEW.getValue()) {
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到当前仍是预览模式，暂时保持本地视频在主窗口，等待远程用户加入后迁移");
                    isFromPreviewMode = true;
                }
            }

            // 🔥 从预览模式切换：暂时保持本地视频在主窗口
            if (isFromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");
            }

            // The layout is brought into private-chat mode before any canvas is bound.
            updateLayout();

            // The surface checks that follow only log and do not block binding.
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            try {
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                String sizeLabel = NPStringFog.decode("");
                if (layoutContainer != null) {
                    // A hidden or unmeasured right container is only logged here; updateLayout
                    // above already handled it.
                    View videoContainer = layoutContainer.getRightVideoContainer();
                    if (videoContainer != null) {
                        int width = videoContainer.getWidth();
                        int height = videoContainer.getHeight();
                        int visibility = videoContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器状态检查: 可见性="
                                + visibilityName(visibility) + sizeLabel + width + "" + height);

                        // 检查布局大小和可见性是否正常
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }

                // 检查TextureView是否准备好
                TextureView smallCameraView = videoManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                // The main view's state is logged too, since local or remote video will bind to
                // it.
                TextureView largeVideoView = videoManager.getMainTextureView();
                String availableLabel = NPStringFog.decode("");

                if (smallCameraView != null) {
                    boolean available = smallCameraView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 小窗TextureView状态: 可见性="
                            + visibilityName(smallCameraView.getVisibility()) + sizeLabel
                            + smallCameraView.getWidth() + "" + smallCameraView.getHeight() + availableLabel
                            + available);
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }

                if (largeVideoView != null) {
                    boolean available = largeVideoView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 主窗TextureView状态: 可见性="
                            + visibilityName(largeVideoView.getVisibility()) + sizeLabel
                            + largeVideoView.getWidth() + "" + largeVideoView.getHeight() + availableLabel
                            + available);
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("")
                        + e.getMessage());
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 准备设置Canvas - isVideoPositionRight="
                    + videoPositionRight + ", targetUid=" + remoteUid + ", isFromPreviewMode=" + isFromPreviewMode);

            String waitingLog = NPStringFog.decode("");
            // Right: local goes to the main view and remote to the small window once joined; the
            // state is SET_LOCAL_ONLY until the remote bind and SET_COMPLETE after it.
            // setupLocalVideoToMainView may still be waiting for a surface when SET_LOCAL_ONLY is
            // recorded.
            if (videoPositionRight) {
                // 本地视频在大窗口，远程视频在小窗口
                setupLocalVideoToMainView(videoManager);
                CanvasState localOnly = CanvasState.SET_LOCAL_ONLY;
                state = localOnly;

                // remoteUid 0, or a target not yet joined, leaves SET_LOCAL_ONLY; setupRemoteVideo
                // completes the state later.
                if (remoteUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info(NPStringFog.decode(""));
                        moveRemoteToSmallWindow(videoManager, remoteUid);
                        state = CanvasState.SET_COMPLETE;
                        remoteCanvasSet = true;
                    } else {
                        Logger.info(waitingLog);
                        state = localOnly;
                    }
                } else {
                    state = localOnly;
                }

                Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→大窗口, 远程视频→小窗口");
            } else {
                String remoteReadyLog = NPStringFog.decode("");
                // From preview, local video stays in the main view; moveRemoteToLargeWindow
                // migrates it when the remote user is present.
                if (isFromPreviewMode) {
                    // 🔥 从预览模式进入：保持本地视频在大窗口，远程视频也在大窗口（等待迁移）
                    Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");

                    // Local is counted as set because it already shows in the main view from
                    // preview.
                    state = CanvasState.SET_LOCAL_ONLY;
                    if (remoteUid != 0) {
                        if (remoteUserJoined) {
                            Logger.info(remoteReadyLog);
                            moveRemoteToLargeWindow(videoManager, remoteUid);
                            state = CanvasState.SET_COMPLETE;
                            remoteCanvasSet = true;
                        } else {
                            Logger.info(waitingLog);
                        }
                    }
                    Logger.info("[PrivateChat] 🔄 配置完成（从预览模式）: 本地视频→大窗口（保持）, 远程视频→大窗口（等待迁移）");
                } else {
                    // 本地视频在小窗口，远程视频在大窗口
                    TextureView smallCameraView = videoManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                    // A small surface that is not yet available leaves the state at SETTING and
                    // skips the local attach; remote placement can still happen but does not mark
                    // SET_COMPLETE. E.g. small surface missing with the remote user joined keeps
                    // SETTING.
                    if (smallCameraView != null && !smallCameraView.isAvailable()) {
                        Logger.warn(NPStringFog.decode(""));
                        state = CanvasState.SETTING;
                        Logger.info(NPStringFog.decode(""));
                        localCanvasSuccess = false;
                    } else {
                        attachPrivateChatVideo(videoManager, false);
                        state = CanvasState.SET_LOCAL_ONLY;
                        localCanvasSuccess = true;
                    }

                    // The remote stream is placed when joined, with completion tied to the local
                    // result.
                    if (remoteUid != 0) {
                        if (remoteUserJoined) {
                            Logger.info(remoteReadyLog);
                            moveRemoteToLargeWindow(videoManager, remoteUid);
                            // 只有本地视频也设置成功时才设置为完整状态
                            if (localCanvasSuccess) {
                                state = CanvasState.SET_COMPLETE;
                            }
                            remoteCanvasSet = true;
                        } else {
                            Logger.info(waitingLog);
                        }
                    } else if (!localCanvasSuccess) {
                        // With no target and no local bind, the state stays SETTING so retrySetup
                        // tries again.
                        state = CanvasState.SETTING;
                    } else {
                        state = CanvasState.SET_LOCAL_ONLY;
                    }
                    Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→小窗口, 远程视频→大窗口");
                }
            }

            Logger.info(NPStringFog.decode("")
                    + state + NPStringFog.decode("") + localCanvasSuccess
                    + NPStringFog.decode("") + remoteCanvasSet);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            // An exception reverts the state to NOT_SET, so the next retrySetup runs the setup
            // again.
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
            e.printStackTrace();
            // 重置状态
            state = CanvasState.NOT_SET;
            Logger.info(NPStringFog.decode(""));
        }
    }

    /**
     * 清理待处理的头像信息和小窗状态
     */
    public void clearPendingState() {
        // Clears the pending avatar fields and small-window geometry, then resets the current
        // container's small window if one exists.
        Logger.info("PKV2-I: [PrivateChat] 🧹 清理待处理的头像信息和小窗状态");
        hasPendingAvatar = false;
        pendingAvatarUrl = "";
        pendingAvatarName = "";
        pendingAvatarUid = "";
        pendingAvatarExtra = "";
        avatarLeft = 0;
        avatarTop = 0;
        avatarWidth = 0;
        avatarHeight = 0;
        smallWindowX = 0;
        smallWindowY = 0;
        smallWindowWidth = 0;
        smallWindowHeight = 0;

        // 🔥 重置小窗状态
        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        // Only the current container is reset; nothing happens without one.
        if (layoutContainer != null) {
            layoutContainer.resetSmallWindow();
            Logger.info(NPStringFog.decode(""));
        }

        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 重试设置远程视频到主窗口
     * @param videoManager VideoViewManager实例
     * @param targetUid 目标用户ID
     */
    public final void retryRemoteToMainWindow(VideoViewManager videoManager, int targetUid) {
        // Retry after a failed remote bind. If this one fails again, setupRemoteVideoToMainView
        // schedules another, so retries go on every 100 ms while the bind keeps failing.
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        setupRemoteVideoToMainView(videoManager, targetUid);
    }
}
