package app.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import app.log.Logger;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

/**
 * 私聊通话控制器
 */
public class PrivateChatController {

    public ChannelManager engine;
    public EventCenter bridge;
    public PlayerLayoutContainer layoutContainer;

    // 状态标志：true 时本地画面走主视图，false 时走私聊小视图
    public boolean videoPositionRight = false;

    // 视频画布状态
    public volatile CanvasState state = CanvasState.NOT_SET;

    // 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String statusText = "";

    // 视频参数
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int retryCount2 = 0;

    // 右窗口位置参数
    public int rightViewTop = 0;
    public int rightViewPos = 0;

    // 远端用户
    public int remoteUid = 0;

    // 是否待处理
    public volatile boolean isPending = false;

    // 镜像状态，初始为开启
    public boolean mirrorEnabled = true;

    // 运行状态
    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 开始私聊通话
     */
    public void startCall() {
        try {
            boolean hasParams = selfName != null || selfAvatarUrl != null ||
                    targetName != null || statusText != null;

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
            applyLayoutParams();

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 刷新布局
     */
    public final void refreshLayout() {
        try {
            Logger.info("" + (videoPositionRight ? "" : ""));

            if (layoutContainer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            applyLayoutParams();

            Logger.info("");

        } catch (Exception e) {
            Logger.exception("", e);
        }
    }

    /**
     * 显示视图，取消隐藏
     */
    public final void showView(VideoViewManager manager) {
        try {
            ChannelManager eng = engine != null ? engine : ChannelManager.getInstance();
            // 拿不到管理器时照常显示，只有明确禁止时才跳过
            if (eng != null && !eng.isAudioAllowed()) {
                Logger.info("");
                return;
            }

            // 查找视图
            TextureView view;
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
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    parentView.setVisibility(View.VISIBLE);
                    parentView.setAlpha(1.0f);
                }

                TextureView shownView = view;
                view.post(() -> {
                    shownView.requestLayout();
                    shownView.invalidate();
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
     * 设置视频显示状态
     */
    public enum CanvasState {
        NOT_SET,           // 未设置
        SETTING,           // 设置中
        SET_LOCAL_ONLY,    // 仅本地
        SET_REMOTE_ONLY,   // 仅远端
        SET_COMPLETE;

        public static CanvasState[] allStates() {
            return new CanvasState[]{
                    NOT_SET, SETTING, SET_LOCAL_ONLY, SET_REMOTE_ONLY, SET_COMPLETE
            };
        }
    }

    /**
     * 按视频位置先设置一路画面，0.05秒后再设置另一路
     */
    public final void setupVideoView(VideoViewManager manager) {
        try {
            if (videoPositionRight) {
                Logger.info(NPStringFog.decode(""));

                // 本地视频放到主视图
                setupLocalVideoToMainView(manager);

                // 0.05秒后远端放到小视图
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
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
        moveRemoteToSmallWindow(manager, remoteUid);
    }

    /**
     * 附加本地视频
     */
    public final void attachLocalView(VideoViewManager manager) {
        attachVideo(manager, false);
    }

    /**
     * 切换摄像头，成功后切换镜像状态
     */
    public int switchCamera2() {
        Logger.info("" + (mirrorEnabled ? "" : "") + "");

        if (engine == null) {
            Logger.info(NPStringFog.decode(""));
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

            if (result == 0) {
                mirrorEnabled = !mirrorEnabled;
                Logger.info(NPStringFog.decode("") +
                        (mirrorEnabled ? "" : ""));

                // 切换编码器镜像配置
                applyEncoderMirrorConfig();
                return result;
            } else {
                Logger.error(NPStringFog.decode("") + result);
                String errorMessage = getErrorMessage(result);
                Logger.error(NPStringFog.decode("") + errorMessage);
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

            if (width <= 0 || height <= 0) {
                Logger.warn(NPStringFog.decode("") + width + "" + height + "");
                container.post(() -> applyLayout(container));
                return;
            }

            /*
             * 根据容器模式处理
             */
            PlayerLayoutContainer.LayoutMode currentMode = container.getCurrentMode();
            if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                Logger.warn(NPStringFog.decode("") + currentMode + "");

                if (videoWidth > 0 && videoHeight > 0) {
                    container.setPrivateChatLayoutParams(videoWidth, videoHeight, rightViewTop, rightViewPos);
                    container.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                    Logger.info(NPStringFog.decode(""));
                    isPending = true;
                    Logger.info("");

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        resumeVideoIfNeeded();
                    }, 1000L);
                } else {
                    Logger.warn(NPStringFog.decode("") + videoWidth + "" + videoHeight + "");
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

                if (!rightViewVisible && videoWidth > 0 && videoHeight > 0) {
                    Logger.info("");
                    new Handler(Looper.getMainLooper()).post(() -> waitForFirstFrame(container));
                } else if (rightViewVisible) {
                    Logger.info(NPStringFog.decode(""));
                    isPending = true;
                    Logger.info("");

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showWhenFirstFrameReady();
                    }, 1000L);
                }
            }

            attachVideoToRightContainer(container);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 清空本地和远端画布，0.1秒后重新设置视频视图
     */
    public final void rebindVideoCanvases(VideoViewManager manager) {
        Logger.info("");
        ChannelManager channelManager = engine;
        if (channelManager != null && channelManager.getEngine() != null) {
            Logger.info(NPStringFog.decode(""));
            try {
                VideoCanvas canvas = new VideoCanvas(null, 1, 0);
                int setupLocalVideo = engine.getEngine().setupLocalVideo(canvas);
                Logger.info(NPStringFog.decode("") + setupLocalVideo);
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            Logger.info(NPStringFog.decode("") + remoteUid + "");
            try {
                VideoCanvas canvas = new VideoCanvas(null, 1, remoteUid);
                int setupRemoteVideo = engine.getEngine().setupRemoteVideo(canvas);
                Logger.info(NPStringFog.decode("") + setupRemoteVideo);
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> setupVideoView(manager), 100L);
            return;
        }
        Logger.error(NPStringFog.decode(""));
    }

}
