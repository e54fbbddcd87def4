package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.FlutterPlayerKitV2Plugin;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import obfuse.NPStringFog;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;

/**
 * 私聊视频窗口控制：本地视频初始化、私聊布局以及远程视频在大小窗口之间的切换
 */
public class PrivateChatController {

    public static volatile boolean debugLogging = false;

    public EngineManager engine;
    public ChatSession session;

    // 本地视频位置：false=小窗口，true=大窗口
    public boolean videoPositionRight = false;

    // 当前渲染状态
    public volatile CanvasState state = CanvasState.NOT_SET;

    public String selfName = "";
    public String peerName = "";

    // 私聊布局参数
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int retryCount2 = 0;
    public int rightViewTop = 0;
    public int rightViewPos = 0;

    // 远程用户 UID
    public int remoteUid = 0;

    // 视频编码参数
    public int canvasWidth = 1280;
    public int maxHeight = 720;
    public int frameRate = 15;

    public volatile boolean isPending = false;

    // === 延迟显示小窗任务 ===
    public volatile boolean delayedShowPending = false;
    public Handler delayHandler = null;
    public Runnable delayedShowTask = null;

    // 镜像模式开关
    public boolean mirrorEnabled = true;
    // 远程摄像头状态
    public boolean remoteCameraEnabled = true;
    public volatile boolean fromPreviewMode = false;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 启动视频设置流程
     */
    public final void startVideoSetup() {
        String suffix = NPStringFog.decode("");
        // 引擎不可用时跳过设置
        if (engine == null || engine.getRtcEngine() == null) {
            Logger.error("");
            return;
        }
        try {
            // 在 enableVideo() 之前设置播放器模式
            Logger.info("");
            PlayerManager stPlayer = PlayerManager.getInstance();
            if (stPlayer != null) {
                Logger.info("");
                stPlayer.setVideoMode(7);
            }

            engine.getRtcEngine().enableVideo();

            // 创建VideoEncoderConfiguration，设置镜像模式
            VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode = mirrorEnabled ?
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED :
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;

            VideoEncoderConfiguration videoConfig = new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(canvasWidth, maxHeight),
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

            boolean videoEnabled = engine.isVideoEnabled();
            Logger.info("" + videoEnabled + suffix);

            // 根据videoEnabled状态设置本地视频
            /** 检查应用后台状态，后台时先mute视频流 */
            boolean isAppBackground = FlutterPlayerKitV2Plugin.isAppInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (isAppBackground ? "" : ""));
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

            boolean audioEnabled = engine.isAudioEnabled();
            Logger.info("" + audioEnabled + suffix);
            engine.getRtcEngine().enableLocalAudio(audioEnabled);

            // 视频布局和渲染设置
            if (stPlayer != null && stPlayer.getVideoView() != null) {
                Logger.info(NPStringFog.decode(""));
                configureCanvas();
                applyInitialVisibility();
            } else {
                // 如果PlayerVideoView还未创建，延迟重试
                Logger.info(NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryAttachPlayer();
                }, 500);
            }
            // 设置 remote_uid
            applyRemoteUid();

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
        try {
            Logger.info("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.info(NPStringFog.decode("") + videoWidth + "" + videoHeight + NPStringFog.decode("") + rightViewTop + "px,right:" + rightViewPos + "");

            // 获取当前布局容器实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                // 尝试从现有的VideoView获取容器
                PlayerManager player = PlayerManager.getInstance();
                if (player != null) {
                    PlayerVideoView videoView = player.getVideoView();
                    if (videoView != null) {
                        container = videoView.getLayoutContainer();
                    }
                }
            }

            if (container != null) {
                Logger.info(NPStringFog.decode(""));
                container.setRightVideoLayout(videoWidth, videoHeight, rightViewTop, rightViewPos);

                // 如果当前不是私聊模式，提前设置小窗口位置，避免闪现
                View rightVideoContainer = container.getRightVideoContainer();
                if (rightVideoContainer != null) {
                    PlayerLayoutContainer.LayoutMode currentMode = container.getCurrentMode();
                    if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                        Logger.info("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");
                        int containerWidth = container.getWidth();
                        if (containerWidth > 0) {
                            float targetX = containerWidth - videoWidth - rightViewPos;
                            float targetY = rightViewTop;
                            rightVideoContainer.setX(targetX);
                            rightVideoContainer.setY(targetY);
                            Logger.info(NPStringFog.decode("") + targetX + "" + targetY);
                        } else {
                            // 容器宽度为0时，先移到屏幕外
                            android.content.res.Resources res = container.getContext().getResources();
                            int screenWidth = res.getDisplayMetrics().widthPixels;
                            rightVideoContainer.setX(screenWidth);
                            Logger.warn(NPStringFog.decode("") + screenWidth + "，避免在左上角闪现");
                        }
                    }
                }

                // 调用updateLayout()来应用布局
                Logger.info(NPStringFog.decode(""));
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
        PlayerManager player = PlayerManager.getInstance();
        if (player != null && player.getVideoView() != null) {
            Logger.info(NPStringFog.decode(""));
            configureCanvas();
            applyInitialVisibility();
            return;
        }
        Logger.error(NPStringFog.decode(""));
    }

    /**
     * 设置 remote_uid 到 PlayerManager
     */
    public final void applyRemoteUid() {
        try {
            // 获取PlayerManager实例
            PlayerManager mgr = PlayerManager.getInstance();
            if (mgr == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }

            // 记录远程UID
            Logger.info("" + remoteUid);
            mgr.setRemoteUid(remoteUid);
            Logger.info("");
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * 取消延迟显示任务
     */
    public final void cancelPendingShow() {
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
        PlayerManager player = PlayerManager.getInstance();
        if (player != null && player.getVideoView() != null) {
            Logger.info(NPStringFog.decode(""));
            configureCanvas();
            applyInitialVisibility();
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
        try {
            Logger.info("" + remoteUid + "到大窗口，远程摄像头状态: " + remoteCameraEnabled);

            // 1. 确保TextureView可用
            View remoteTextureView = viewManager.getTextureView();
            if (remoteTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + remoteTextureView.hashCode());

            // 2. 从预览模式切换
            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：清空主窗口的本地视频Canvas");
                try {
                    VideoCanvas clearCanvas = new VideoCanvas(null, 1, 0);
                    int clearResult = engine.getRtcEngine().setupLocalVideo(clearCanvas);
                    Logger.info(NPStringFog.decode("") + clearResult);
                    // 隐藏主窗口的视图
                    remoteTextureView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }

                // 迁移本地视频到小窗口
                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：迁移本地视频到小窗口");
                attachVideo(viewManager, false);
                fromPreviewMode = false;
                videoPositionRight = false;

                // 更新PlayerLayoutContainer的视频位置标记
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }

                // 延迟200ms后设置远程视频到大窗口
                final int finalRemoteUid = remoteUid;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    startSetup(viewManager, finalRemoteUid);
                }, 200);
                return;
            }

            // 3. 本地视频在大窗口时，需要先迁移本地视频到小窗口
            if (videoPositionRight) {
                Logger.warn(NPStringFog.decode(""));

                Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：迁移本地视频到小窗口");
                attachVideo(viewManager, false);
                videoPositionRight = false;
                // 更新PlayerLayoutContainer的视频位置标记
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }
                // 延迟100ms后设置远程视频到大窗口（等待本地视频迁移完成）
                final int finalRemoteUid = remoteUid;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setRemoteVideoLarge(viewManager, finalRemoteUid);
                }, 100);
                return;
            }

            // 4. 本地视频已经在小窗口，直接设置远程视频到大窗口
            setupRemoteVideoToMainView(viewManager, remoteUid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

}
