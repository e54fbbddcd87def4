package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.Map;

import obfuse.NPStringFog;

// 私人聊天引擎 - 1对1视频通话
public class PrivateChatController {

    public boolean started = false;

    // MARK: - 视频位置
    public boolean videoPositionRight = false;  // 视频位置：默认左侧
    public volatile CanvasState state = CanvasState.NOT_SET;

    // MARK: - 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String statusText = "";

    public int retryCount2 = 0;

    public int maxHeight = 720;
    public int frameRate = 15;

    public boolean remoteCameraEnabled = true;  // 远程摄像头状态

    // 音视频引擎
    public ChannelManager engine;

    public volatile boolean fromPreviewMode = false;

    public final void runDeferredUpdate() {
        if (!started) return;
        updateUiAfterSwitch();
    }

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

    public void refreshUiForCurrentState() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始更新UI以反映当前视频状态");
        try {
            ChannelManager engine = this.engine != null ? this.engine : ChannelManager.getInstance();

            boolean isAudioOn = engine != null ? engine.isAudioAllowed() : true;
            Logger.info(NPStringFog.decode("") + isAudioOn);
            Logger.info(NPStringFog.decode("") + (videoPositionRight ? "" : ""));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null && (targetName != null || statusText != null || selfName != null || selfAvatarUrl != null)) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 交换位置后，确保头像信息已设置");
                applyLayoutParams();
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyLayoutUpdate(container, isAudioOn), 100L);
            }
            if (container != null) {
                container.setVideoVisible(isAudioOn, remoteCameraEnabled);
                if (videoPositionRight) {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 右侧模式 - 本地(右侧): "
                            + isAudioOn + NPStringFog.decode("") + remoteCameraEnabled);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 左侧模式 - 本地(左侧): "
                            + isAudioOn + NPStringFog.decode("") + remoteCameraEnabled);
                }
                Logger.info(NPStringFog.decode("")
                        + isAudioOn + NPStringFog.decode("") + remoteCameraEnabled);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    public ChannelManager getCameraSession() {
        return engine;
    }

    public final void applyLayoutUpdate(PlayerLayoutContainer container, boolean isLocalAudioEnabled) {
        if (container != null) {
            Logger.info("");
            container.setVideoVisible(isLocalAudioEnabled, remoteCameraEnabled);
        }
    }

    public final void updateUiAfterSwitch() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 切换后更新UI状态（保护本地视频可见性）");
        try {
            ChannelManager engine = this.engine != null ? this.engine : ChannelManager.getInstance();
            boolean isVideoReady = engine != null ? engine.isAudioAllowed() : true;
            Logger.info(NPStringFog.decode("") + isVideoReady);
            Logger.info(NPStringFog.decode("") + (videoPositionRight ? "" : ""));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                // 确保头像信息已设置
                if (targetName != null || statusText != null || selfName != null || selfAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] 🔧 切换后更新头像显示");
                    applyLayoutParams();
                }
                if (!remoteCameraEnabled) {
                    Logger.info("PKV2-I: [PrivateChat] 🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                    VideoViewManager videoMgr = VideoViewManager.getInstance();
                    if (videoMgr != null) {
                        showView(videoMgr);
                    }
                }
                Logger.info(NPStringFog.decode("")
                        + isVideoReady + NPStringFog.decode("") + remoteCameraEnabled);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    public final double getDoubleOrDefault(Map<?, ?> map, String key, double d) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : d;
    }

    public final void relayoutVideoView(View view, VideoViewSlot videoViewSlot) {
        view.requestLayout();
        Logger.info(NPStringFog.decode(""));
        restoreSubSlotAlpha(videoViewSlot, view);
    }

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
            if (currentParent == rightContainer) {
                Logger.info(NPStringFog.decode(""));
                restoreSubSlotAlpha(subTarget, rightContainer);
                return;
            }
            Logger.warn(NPStringFog.decode("") + (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
            Logger.warn("");
            if (currentParent != null && currentParent instanceof ViewGroup) {
                ((ViewGroup) currentParent).removeView(videoView);
                Logger.info("");
            }
            rightContainer.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
            Logger.info(NPStringFog.decode(""));
            rightContainer.post(() -> relayoutVideoView(rightContainer, subTarget));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    public final void scheduleCanvasSetup(VideoViewManager videoMgr) {
        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 执行延迟的视频Canvas设置");
        setupCanvas(videoMgr);
    }
}
