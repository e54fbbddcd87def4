package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.log.Logger;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

public class PrivateChatController {

    public ChannelManager engine;

    public boolean started = false;
    public boolean videoPositionRight = false;
    public long startTime = 0L;

    public volatile CanvasState canvasSetupState = CanvasState.NOT_SET;

    public String selfNickname = "";
    public String selfAvatar = "";
    public String remoteNickname = "";
    public String remoteAvatar = "";
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int centerOffset = 0;
    public int controlTop = 0;
    public int seatCount = 0;
    public int remoteUid = 0;
    public int canvasWidth = 1280;
    public int maxHeight = 720;
    public int frameRate = 15;
    public volatile boolean isRemoteUserJoined = false;
    public boolean isMirror = true;
    public volatile boolean isFromPreviewMode = false;

    public final AtomicBoolean modeSwitchRunning = new AtomicBoolean(false);

    /**
     * 视频画布的设置状态
     */
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }

    /**
     * 100ms延迟后重新绑定视频画布
     *
     * 非预览模式且Canvas已SET_COMPLETE时跳过，防止重复绑定
     */
    public final void rebindCanvasDelayed() {
        // isFromPreviewMode=false + SET_COMPLETE → 跳过重复绑定
        if (!isFromPreviewMode && canvasSetupState == CanvasState.SET_COMPLETE) {
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 100ms延迟回调：Canvas已设置完成(isFromPreviewMode=false, state=SET_COMPLETE)，跳过重复的clear+re-setup");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");

        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                if (engine != null && engine.getEngine() != null) {
                    // 重新设置本地视频画布
                    try {
                        VideoCanvas localCanvas = new VideoCanvas(null, 1, 0);
                        engine.getEngine().setupLocalVideo(localCanvas);
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.error(NPStringFog.decode("") + e.getMessage());
                    }

                    attachVideo(videoViewManager, false);

                    isFromPreviewMode = false;
                    videoPositionRight = false;
                    PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                    if (container != null) {
                        container.setVideoPositionRight(false);
                    }
                    moveRemoteToLargeWindow(videoViewManager, remoteUid);
                }
            }

            Logger.info(NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public void applyPrivateChatParams(Map params) {
        Logger.info("");
        Logger.info(NPStringFog.decode("") + params.toString());

        try {
            // 1. 提取参数（单位都是dp，不是px！）
            double smallW = getDoubleOrDefault(params, "smallW", 182.0);
            double smallH = getDoubleOrDefault(params, "smallH", 308.0);
            double rightViewTop = getDoubleOrDefault(params, "rightViewTop", 200.0);
            double rightViewPos = getDoubleOrDefault(params, "rightViewPos", 20.0);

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
                        if (containerWidth <= 0) {
                            // 容器尺寸未初始化时使用屏幕宽度
                            containerWidth = container.getContext().getResources().getDisplayMetrics().widthPixels;
                            Logger.info("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                        }

                        // 计算右侧竖排预留位置
                        float targetX = containerWidth - smallWPx - rightViewPosPx;
                        float targetY = rightViewTopPx;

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
            this.selfNickname = selfName;
            this.selfAvatar = selfAvatarUrl;
            this.remoteNickname = targetName;
            this.remoteAvatar = targetAvatarUrl;
            // dp转换为px
            this.videoWidth = dpToPx((int) smallW);
            this.videoHeight = dpToPx((int) smallH);
            this.controlTop = dpToPx((int) rightViewTop);
            this.seatCount = dpToPx((int) rightViewPos); // rightViewPos → seatCount
            Logger.info("PKV2-I: [PrivateChat] 🔧 dp转换后参数: smallW=" + videoWidth + "px, smallH=" + videoHeight + "px, rightViewTop=" + controlTop + "px, rightViewPos=" + seatCount + "");

            // 4. 应用布局参数
            applyLayoutParams();

            // 5. 记录开始时间
            if (!started) {
                started = true;
                startTime = System.currentTimeMillis();
                Logger.info(NPStringFog.decode("") + startTime);
            }

            // 6. 参数设置后再触发小窗口显示
            if (player != null) {
                PlayerLayoutContainer container = player.getLayoutContainer();
                if (container != null && videoWidth > 0 && videoHeight > 0) {
                    Logger.info("PKV2-I: [PrivateChat] 🎯 参数设置完成，触发显示小窗口");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        container.updateLayout();
                        container.applyVideoLayout();
                    });
                }
            }

            // 7. 主动绑定远程用户视频流
            if (targetUid != 0 && isRemoteUserJoined) {
                // Canvas已设置完成则跳过重复绑定
                if (canvasSetupState == CanvasState.SET_COMPLETE) {
                    Logger.info("PKV2-FIX: [PrivateChat] 🛡️ Canvas已设置完成(SET_COMPLETE)，跳过setVideoArgs中的重复绑定");
                } else {
                    Logger.info("PKV2-FIX: [PrivateChat] 🔥 检测到远程用户已加入，强制触发视频流绑定");
                    Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + isRemoteUserJoined);
                    Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasSetupState);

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
                    Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + isRemoteUserJoined);

                    // 延迟检查并触发绑定（防止回调丢失）
                    final int finalUid = targetUid;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        applyFallbackBinding(finalUid);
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
        try {
            // 远程摄像头关闭时确保头像信息已设置
            if (!enabled && PlayerLayoutContainer.getCurrentInstance() != null
                    && (remoteNickname != null || remoteAvatar != null)) {
                Logger.info("[PrivateChat] 🔧 远程摄像头关闭，确保头像信息已设置 - 对方名字: "
                        + remoteNickname + NPStringFog.decode("") + remoteAvatar
                        + NPStringFog.decode(""));
                applyLayoutParams();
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
        if (engine == null || engine.getEngine() == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 本地摄像头镜像：由isMirror控制
        VideoEncoderConfiguration.MIRROR_MODE_TYPE cameraMirrorMode = isMirror
            ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
            : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

        // 1. 设置本地摄像头镜像输出参数
        VideoEncoderConfiguration encoderConfig =
            new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(canvasWidth, maxHeight),
                VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                cameraMirrorMode
            );

        int encoderResult = engine.getEngine().setVideoEncoderConfiguration(encoderConfig);

        // 2. 检查当前本地视频所在的Slot
        try {
            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm != null) {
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
        boolean mirror = isMirror;
        String canvasRenderText = mirror ? "" : "";
        Logger.info("[PrivateChat] 🔄 镜像设置: 摄像头=" + (mirror ? "" : "") + ", Canvas=" + (!mirror ? "AUTO" : "ENABLED")
                + NPStringFog.decode("") + canvasRenderText + NPStringFog.decode("")
                + canvasMirrorText + NPStringFog.decode("") + reason
                + NPStringFog.decode("") + encoderResult + "");

        if (encoderResult != 0) {
            Logger.error(NPStringFog.decode("") + encoderResult);
        } else {
            Logger.info(NPStringFog.decode(""));
        }
    }
}
