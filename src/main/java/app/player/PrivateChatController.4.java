package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.Map;

import obfuse.NPStringFog;

/**
 * 小窗控制器
 */
public class PrivateChatController {
    public ChannelManager engine;
    public EventCenter bridge;
    public boolean started = false;
    
    // 为 true 时远端视频放在右侧
    public boolean videoPositionRight = false;
    
    public volatile CanvasState state = CanvasState.NOT_SET;
    public volatile long canvasSetTime = 0;  // 记录canvas设置完成的时间
    
    // 状态枚举定义
    public enum CanvasState { 
        NOT_SET,           // 未设置
        SETTING,           // 正在设置中
        SET_LOCAL_ONLY,    // 仅完成本地设置
        SET_REMOTE_ONLY,   // 仅完成远端设置
        SET_COMPLETE       // 完全设置完成
    }
    
    // 布局容器引用
    public PlayerLayoutContainer layoutContainer;
    
    // 头像和昵称信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    
    // 容器未创建时保存的头像信息，待容器创建后应用
    public boolean avatarInfoPending = false;
    
    // 视频尺寸信息（用于重新应用布局）
    public int videoWidth = 0;
    public int videoHeight = 0;
    
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    
    public int rightViewTop = 0;
    public int rightViewPos = 0;

    
    /**
     * 是否正在等待小窗首帧
     */
    public volatile boolean isPending = false;
    
    /**
     * 延迟显示机制
     */
    public volatile boolean delayedShowPending = false;
    public android.os.Handler delayHandler = null;
    public Runnable delayedShowTask = null;
    
    public boolean frontCamera = true;     // 当前是否为前置摄像头
    public boolean mirrorEnabled = true;   // 默认启用画面镜像
    
    /**
     * 首帧等待超时后显示小窗
     */
    public final void showAfterFirstFrameTimeout() {
        if (isPending && started) {
            Logger.warn(NPStringFog.decode(""));
            isPending = false;
            
            syncLayout();
        }
    }
    
    /**
     * 重置摄像头到前置状态
     */
    public final void resetCameraToFront() {
        Logger.info("[PrivateChat] \ud83d\udd04 \u91cd\u7f6e\u6444\u50cf\u5934\u4e3a\u524d\u7f6e (\u5f53\u524d: " + (frontCamera ? "" : "") + "");
        
        try {
            if (engine == null || engine.getRtcEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            // 如果当前是后置，切换为前置
            if (!frontCamera) {
                Logger.info("[PrivateChat] \ud83d\udcf7 \u5f53\u524d\u662f\u540e\u7f6e\u6444\u50cf\u5934\uff0c\u5207\u6362\u5230\u524d\u7f6e");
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
        container.updateLayout();
        Logger.info(NPStringFog.decode(""));
        
        // 设置等待首帧标志
        isPending = true;
        
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd12 \u8bbe\u7f6e\u7b49\u5f85\u5c0f\u7a97\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7\uff0c\u5c0f\u7a97\u5c06\u5728\u9996\u5e27\u540e\u663e\u793a");
        new Handler(Looper.getMainLooper()).postDelayed(this::showAfterFirstFrameTimeout, 1_000);
    }
    
    /**
     * 当小窗首帧到达时显示小窗
     */
    public final void showWhenFirstFrameReady() {
        if (isPending && started) {
            Logger.warn(NPStringFog.decode(""));
            isPending = false;
            
            syncLayout();
        }
    }
    
    /**
     * 恢复副槽位的透明度
     */
    public final void restoreSubSlotAlpha(VideoViewSlot subSlot, View subView) {
        try {
            PlaybackController playerContainer = PlaybackController.getInstance();
            if (playerContainer == null || playerContainer.getChannelMode() != 7) {
                return;
            }
            if (subSlot != null && subSlot.hasView() && subView != null && subView.getVisibility() == View.VISIBLE) {
                float currentAlpha = subSlot.getContainer().getAlpha();
                    if (currentAlpha < 1.0f) {
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u6062\u590d\u526f\u69fd\u4f4dalpha: " + currentAlpha + NPStringFog.decode(""));
                    subSlot.setContainerAlpha(1.0f);
                    subSlot.onFirstFrameReceived2();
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
        try {
            PlaybackController playerContainer = PlaybackController.getInstance();
            if (playerContainer == null || playerContainer.getChannelMode() != 7) {
                return;
            }
            var videoManager = VideoViewManager.getInstance();
            if (videoManager != null) {
                var subSlot = videoManager.getSubSlot();
                if (subSlot != null && subSlot.hasView()) {
                    
                    float currentAlpha = subSlot.getContainer().getAlpha();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udd0d restoreSubSlotAlphaImmediately - currentAlpha: " + currentAlpha);
                    
                    if (currentAlpha < 1.0f) {
                        Logger.info("" + currentAlpha + "");
                        subSlot.setContainerAlpha(1.0f);
                            subSlot.onFirstFrameReceived2();
                            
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
    
    public final void updateSmallWindowLayout() {
        if (!started) return;
        
        Logger.info("");
        
        configureCanvas();
    }
    
    /**
     * 设置头像和昵称信息，容器未创建时先保存
     */
    public void setAvatarInfo(Map map) {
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
    
    public final void updateSmallWindowState() {
        if (!started) return;
        
        Logger.info("");
        
        retrySetup();
    }

    
    /**
     * 绑定引擎实例并注册firstFrame监听
     */
    public void bindPlayer(ChannelManager engineIn, EventCenter eventsIn) {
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
        delayedShowPending = false;
        delayHandler = null;
        delayedShowTask = null;
        if (started && isPending) {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfac \u5ef6\u8fdf\u540e\u663e\u793a\u5c0f\u7a97\uff08\u4e3b\u9891\u9053\u9996\u5e27\u964d\u7ea7\u65b9\u6848\uff09");
            isPending = false;
            syncLayout();
            return;
        }
        Logger.warn(NPStringFog.decode("") + started + ", waitingForSmallWindowFirstFrame: " + isPending);
    }
    
    /**
     * 设置初始视频可见性，继承预览状态
     */
    public final void applyInitialVideoVisibility() {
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
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            if (videoPositionRight) {
                Logger.info("");
                setupRemoteVideoRight(videoManager, uid);
            } else {
                Logger.info("");
                setupRemoteVideoLeft(videoManager, uid);
            }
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
        layoutContainer = container;
        Logger.info("");
        if (avatarInfoPending) {
            PlaybackController playerContainer = PlaybackController.getInstance();
            int mode;
            if (playerContainer != null) {
                mode = playerContainer.getChannelMode();
            } else {
                mode = 0;
            }
            if (mode != 7 && mode != 8 && !started) {
                Logger.warn(NPStringFog.decode("") + mode + NPStringFog.decode(""));
            } else {
                Logger.info(NPStringFog.decode(""));
                applyAvatarInfo();
            }
            avatarInfoPending = false;
        }
        if (started) {
            Logger.info(NPStringFog.decode(""));
            onContainerAttached();
            if (videoWidth > 0 && videoHeight > 0 && container != null) {
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfaf \u5bb9\u5668\u521b\u5efa\u540e\uff0c\u5e94\u7528\u5df2\u4fdd\u5b58\u7684\u5e03\u5c40\u53c2\u6570: "
                        + videoWidth + "" + videoHeight);
                container.setPrivateChatLayoutParams(videoWidth, videoHeight, rightViewTop, rightViewPos);
            }
        }
    }

}
