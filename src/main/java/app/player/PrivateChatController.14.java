package app.player;

import android.content.Context;
import android.view.View;

import app.FlutterPlayerKitV2Plugin;

import app.log.Logger;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import obfuse.NPStringFog;

/**
 * 私聊控制器 - 管理私聊频道的生命周期
 */
public class PrivateChatController {

    /**
     * 🔥 记录最后一次私聊结束的时间戳
     */
    public static volatile long lastEndTime = 0;

    public ChannelManager channelManager;

    public boolean started = false;              // 私聊是否已开始
    public boolean videoPositionRight = false;   // 视频位置：true=本地大窗口，远程小窗口
    public long startTime = 0;                   // 私聊开始时间

    public volatile CanvasState state = CanvasState.NOT_SET;
    public volatile long canvasSetTime = 0;
    public volatile int retryCount = 0;

    public String statusText = "";
    public int retryCount2 = 0;
    public int rightViewPos = 0;
    public String channelName = "";
    public int remoteUid = 0;

    public volatile boolean joinInProgress = false;  // 是否正在加入私聊频道

    public volatile boolean isPending = false;  // 是否处于等待首帧事件状态

    public volatile boolean remoteUserJoined = false;  // 远程用户是否已加入

    public volatile boolean isShowingSmallWindow = false;
    public long lastActionTime = 0;  // 上次显示小窗的时间

    // 远程用户的音视频状态
    public boolean remoteCameraEnabled = true;  // 视频是否开启（默认true）
    public boolean remoteMicEnabled = true;     // 语音是否开启（默认true）

    public volatile boolean fromPreviewMode = false;  // 私聊停止时重置

    /**
     * 结束私聊
     */
    public final int endPrivateChat() {

        // 立即重置远程用户加入标志位
        remoteUserJoined = false;
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已清理远程用户加入状态");

        // 取消PlayerLayoutContainer中所有pending的任务
        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        if (layoutContainer != null) {
            layoutContainer.cancelAllCallbacks();
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理所有pending任务");
            layoutContainer.resetSmallWindowFlags();
            Logger.info(NPStringFog.decode(""));
        } else {
            Logger.warn(NPStringFog.decode(""));
        }

        try {
            resetCameraToFront();
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getVideoRenderer() != null) {
                Logger.info("");
                playerManager.getVideoRenderer().detachView();
                Logger.info("");
                playerManager.getVideoRenderer().release();
            }

            // 私聊未开始时仅清理参数
            if (!started) {
                Logger.warn("⚠️ 私聊未激活，仅执行参数清理（可能是LOCAL_PREVIEW模式）");

                resetState2();
                Logger.info(NPStringFog.decode(""));

                // 强制重置小窗相关标志位
                PlayerLayoutContainer layoutContainer1 = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer1 != null) {
                    layoutContainer1.resetSmallWindow();
                    layoutContainer1.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);
                    Logger.info(NPStringFog.decode(""));
                }

                return 0;
            }

            long elapsed = System.currentTimeMillis() - startTime;
            boolean channelNameEmpty = channelName == null || channelName.isEmpty();

            // 只有在elapsed极短（< 2秒）且没有频道信息时，才阻止结束
            if (channelNameEmpty && startTime > 0 && elapsed < 2000) {
                Logger.warn("⚠️ 私聊初始化信息无效且时间过短 " + elapsed + NPStringFog.decode(""));
                return 0;
            }

            if (!channelNameEmpty) {
                Logger.info("🔥 检测到有效私聊频道，执行正常的挂断清理（不受时间限制）");
            }

            // 挂断时先静音本地视频流，然后停止预览
            ChannelManager mgr = (this.channelManager != null) ? this.channelManager : ChannelManager.getInstance();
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

            setupVideoCanvases();

            Logger.info(NPStringFog.decode(""));

            // 离开主频道
            if (this.channelManager != null) {
                this.channelManager.leaveMainChannel();
            }

            // 恢复布局
            PlayerLayoutContainer layoutContainer2 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer2 != null) {
                Logger.info("");
                layoutContainer2.reset();
            }

            // 清理状态
            started = false;
            startTime = 0;
            lastEndTime = System.currentTimeMillis();  // 记录这一刻的时间戳
            Logger.info("PKV2-I: [PrivateChat] 🔥 记录私聊结束时间: " + lastEndTime);

            cancelPendingShow();
            isPending = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 私聊已停止，重置等待首帧事件标志");

            // 立即重置小窗显示标志位
            isShowingSmallWindow = false;
            lastActionTime = 0;
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 已立即重置小窗显示标志位（isShowingSmallWindow=false, lastShowSmallWindowTime=0），确保下次通话能正常显示");

            // 重置预览状态为默认值（视频和音频都允许）
            videoPositionRight = false;
            fromPreviewMode = false;
            joinInProgress = false;
            if (channelManager != null) {
                channelManager.setAudioEnabled(true);
                channelManager.setVideoEnabled(true);
                Logger.info("📱 预览状态已重置为默认值 - 视频: true, 音频: true");
            }

            // 重置远程用户的音视频状态为默认值
            remoteCameraEnabled = true;
            remoteMicEnabled = true;
            Logger.info("📱 远程用户音视频状态已重置为默认值 - 视频: true, 音频: true");

            clearPrivateChatUi();

            // 清理小窗显示状态
            PlayerLayoutContainer layoutContainer3 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer3 != null) {
                layoutContainer3.resetSmallWindow();
                Logger.info("PKV2-I: [PrivateChat] 🔄 已重置小窗显示状态，确保下次通话能正常显示小窗");
            }

            resetState2();

            // 重置Canvas设置状态
            state = CanvasState.NOT_SET;
            canvasSetTime = 0;
            retryCount = 0;
            Logger.info("");
            // 重置主频道远程视频设置状态
            if (playerManager != null && playerManager.getPlayState() == 7) {
                Logger.info("");
                playerManager.setPlayMode(0);
                playerManager.resetRemoteVideoState();
                Logger.info("🔥🔥🔥 重置主频道远程视频设置状态，防止使用旧TextureView");
            }

            // 清除所有私聊布局参数
            PlayerLayoutContainer layoutContainer4 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer4 != null) {
                Logger.info("");
                layoutContainer4.setPrivateChatLayoutParams(0.0, 0.0, 0.0, 0.0);  // 每个参数都传0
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
            Logger.exception("", e);
            return 1;
        }
    }

    /**
     * 为View恢复子窗口显示
     *
     * @param smallWindow 小窗View
     */
    public final void setupCanvasForView(View smallWindow) {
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
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + videoPositionRight);

            ChannelManager ch = (channelManager != null) ? channelManager : ChannelManager.getInstance();
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地="
                    + (ch != null ? ch.isAudioAllowed() : true) + NPStringFog.decode("") + remoteCameraEnabled);
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            String waitingMessage = NPStringFog.decode("");
            // true：本地→大窗口，远程→小窗口
            // false：本地→小窗口，远程→大窗口
            if (videoPositionRight) {
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                setupLocalVideoToMainView(manager);

                // 远程已加入时，把远程画面移到小窗口
                if (remoteUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info(NPStringFog.decode(""));
                        moveRemoteToSmallWindow(manager, remoteUid);
                    } else {
                        Logger.info(waitingMessage);
                    }
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→小窗口, 远程→大窗口");

                // 设置本地到小窗口
                attachVideo(manager, false);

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
                    PlayerVideoView playerView = playerManager.getPlayerVideoView();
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
                float density = context.getResources().getDisplayMetrics().density;
                int px = Math.round(dp * density);
                Logger.info(prefix + dp + NPStringFog.decode("") + density
                        + NPStringFog.decode("") + px);
                return px;
            }

            // 降级方案：使用默认密度2.0
            Logger.warn(NPStringFog.decode(""));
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
        int width = smallWindow.getWidth();
        int height = smallWindow.getHeight();

        if (width > 0 && height > 0) {
            Logger.info(NPStringFog.decode("") + width + "" + height + "），显示小窗");
            layoutContainer.applyVideoLayout();
            smallWindow.postDelayed(() -> setupCanvasForView(smallWindow), 100L);
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }

    /**
     * Canvas设置状态枚举
     */
    public enum CanvasState {
        NOT_SET,              // 未设置 - 初始状态
        SETTING,              // 设置中
        SET_LOCAL_ONLY,       // 仅设置了本地画面
        SET_REMOTE_ONLY,      // 仅设置了远程画面
        SET_COMPLETE          // 本地和远程都已设置
    }
}
