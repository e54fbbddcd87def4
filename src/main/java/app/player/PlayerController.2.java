package app.player;

import android.view.TextureView;
import android.view.View;

import app.log.Logger;
import app.video.VideoViewManager;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import obfuse.NPStringFog;

/**
 * 播放控制器类
 */
public class PlayerController {

    public ChannelManager engine;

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
     * 重试次数计数器
     */
    public volatile int retryCount = 0;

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
     * 是否从预览模式进入
     */
    public volatile boolean isFromPreviewMode = false;

    /**
     * Canvas设置状态枚举
     */
    public enum CanvasState {
        NOT_SET,                    // 未设置
        SETTING,                    // 设置中
        SET_LOCAL_ONLY,            // 只设置了本地视频
        SET_REMOTE_ONLY,           // 只设置了远程视频
        SET_COMPLETE;              // 都设置完成

        public static CanvasState[] allStates() {
            return new CanvasState[]{NOT_SET, SETTING, SET_LOCAL_ONLY, SET_REMOTE_ONLY, SET_COMPLETE};
        }
    }

    /**
     * 设置Canvas（视频）对象
     */
    public void configureCanvas() {
        Logger.info(NPStringFog.decode(""));
        Logger.info("" + isVideoPositionRight);

        // 重置状态
        canvasState = CanvasState.SETTING;
        canvasSetStartTime = System.currentTimeMillis();
        boolean remoteCanvasSet = false;
        retryCount = 0;
        Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置状态已更新: SETTING, 时间: " + canvasSetStartTime);

        ChannelManager channelManager = engine;
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error(NPStringFog.decode(""));
            canvasState = CanvasState.NOT_SET;
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info(NPStringFog.decode(""));

        try {
            // 🔥 双重检查：确保预览模式状态正确
            // 如果该标志为true但isPrivateChatActive为false，说明是异常状态，清除该标志
            if (isFromPreviewMode && !isPrivateChatActive) {
                Logger.warn(NPStringFog.decode(""));
                Logger.warn("PKV2-W: [PrivateChat]   isPrivateChatActive=false, isFromPreviewMode=true");
                isFromPreviewMode = false;
            } else {
                Logger.info(NPStringFog.decode("")
                        + isFromPreviewMode + " (isPrivateChatActive=" + isPrivateChatActive + "");
            }
            boolean localCanvasSuccess = true;

            // 🔥 检测当前是否处于预览模式
            if (!isFromPreviewMode) {
                PlayerManager playerManager = PlayerManager.getInstance();
                int currentMode = playerManager != null ? playerManager.getCurrentMode() : 0;
                if (currentMode == 8) {
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到当前仍是预览模式，暂时保持本地视频在主窗口，等待远程用户加入后迁移");
                    isFromPreviewMode = true;
                }
            }

            // 🔥 从预览模式切换：暂时保持本地视频在主窗口
            if (isFromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");
            }

            updateLayout();

            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            try {
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                String sizeLabel = NPStringFog.decode("");
                if (layoutContainer != null) {
                    View videoContainer = layoutContainer.getRightVideoContainer();
                    if (videoContainer != null) {
                        int width = videoContainer.getWidth();
                        int height = videoContainer.getHeight();
                        int visibility = videoContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器状态检查: 可见性="
                                + getVisibilityName(visibility) + sizeLabel + width + "" + height);

                        // 检查布局大小和可见性是否正常
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }

                // 检查TextureView是否准备好
                TextureView smallCameraView = videoManager.getTextureView(PlayMode.PRIVATE_CHAT);
                TextureView largeVideoView = videoManager.getMainTextureView();
                String availableLabel = NPStringFog.decode("");

                if (smallCameraView != null) {
                    boolean available = smallCameraView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 小窗TextureView状态: 可见性="
                            + getVisibilityName(smallCameraView.getVisibility()) + sizeLabel
                            + smallCameraView.getWidth() + "" + smallCameraView.getHeight() + availableLabel
                            + available);
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }

                if (largeVideoView != null) {
                    boolean available = largeVideoView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 主窗TextureView状态: 可见性="
                            + getVisibilityName(largeVideoView.getVisibility()) + sizeLabel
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
                    + isVideoPositionRight + ", targetUid=" + targetUid + ", isFromPreviewMode=" + isFromPreviewMode);

            String waitingLog = NPStringFog.decode("");
            if (isVideoPositionRight) {
                // 本地视频在大窗口，远程视频在小窗口
                setupLocalVideoToMainView(videoManager);
                CanvasState localOnly = CanvasState.SET_LOCAL_ONLY;
                canvasState = localOnly;

                if (targetUid != 0) {
                    if (isRemoteVideoReady) {
                        Logger.info(NPStringFog.decode(""));
                        moveRemoteToSmallWindow(videoManager, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteCanvasSet = true;
                    } else {
                        Logger.info(waitingLog);
                        canvasState = localOnly;
                    }
                } else {
                    canvasState = localOnly;
                }

                Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→大窗口, 远程视频→小窗口");
            } else {
                String remoteReadyLog = NPStringFog.decode("");
                if (isFromPreviewMode) {
                    // 🔥 从预览模式进入：保持本地视频在大窗口，远程视频也在大窗口（等待迁移）
                    Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");

                    canvasState = CanvasState.SET_LOCAL_ONLY;
                    if (targetUid != 0) {
                        if (isRemoteVideoReady) {
                            Logger.info(remoteReadyLog);
                            moveRemoteToLargeWindow(videoManager, targetUid);
                            canvasState = CanvasState.SET_COMPLETE;
                            remoteCanvasSet = true;
                        } else {
                            Logger.info(waitingLog);
                        }
                    }
                    Logger.info("[PrivateChat] 🔄 配置完成（从预览模式）: 本地视频→大窗口（保持）, 远程视频→大窗口（等待迁移）");
                } else {
                    // 本地视频在小窗口，远程视频在大窗口
                    TextureView smallCameraView = videoManager.getTextureView(PlayMode.PRIVATE_CHAT);
                    if (smallCameraView != null && !smallCameraView.isAvailable()) {
                        Logger.warn(NPStringFog.decode(""));
                        canvasState = CanvasState.SETTING;
                        Logger.info(NPStringFog.decode(""));
                        localCanvasSuccess = false;
                    } else {
                        attachVideo(videoManager, false);
                        canvasState = CanvasState.SET_LOCAL_ONLY;
                        localCanvasSuccess = true;
                    }

                    if (targetUid != 0) {
                        if (isRemoteVideoReady) {
                            Logger.info(remoteReadyLog);
                            moveRemoteToLargeWindow(videoManager, targetUid);
                            // 只有本地视频也设置成功时才设置为完整状态
                            if (localCanvasSuccess) {
                                canvasState = CanvasState.SET_COMPLETE;
                            }
                            remoteCanvasSet = true;
                        } else {
                            Logger.info(waitingLog);
                        }
                    } else if (!localCanvasSuccess) {
                        canvasState = CanvasState.SETTING;
                    } else {
                        canvasState = CanvasState.SET_LOCAL_ONLY;
                    }
                    Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→小窗口, 远程视频→大窗口");
                }
            }

            Logger.info(NPStringFog.decode("")
                    + canvasState + NPStringFog.decode("") + localCanvasSuccess
                    + NPStringFog.decode("") + remoteCanvasSet);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
            e.printStackTrace();
            // 重置状态
            canvasState = CanvasState.NOT_SET;
            Logger.info(NPStringFog.decode(""));
        }
    }

    /**
     * 清理待处理的头像信息和小窗状态
     */
    public void clearPendingState() {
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
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        setupRemoteVideoToMainView(videoManager, targetUid);
    }
}
