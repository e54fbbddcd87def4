package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import session.ChannelSession;

public class PlayerManager extends BaseManager {

    public VideoViewManager videoViewManager;

    public ChannelManager channelManager;

    public Context context;

    public PlayerVideoView currentVideoView;

    public long lastActionTime = 0L;
    //主动态RTC
    public int targetUid = 0;
    //副动态RTC
    public int dstTargetRemoteUid = 0;

    public volatile String roomId = null;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public CleanupCallback callback = null;

    // 房间切换过程中的标志
    public volatile boolean isRoomSwitching = false;

    public final Map cache = new ConcurrentHashMap<>();

    public int playMode = 0;

    public interface CleanupCallback {
        void onCleanupCompleted();
    }

    /**
     * 双频道模式：绑定主、副频道的远端视频
     */
    public final void setupDualRtc() {
        if (channelManager != null) {
            boolean view1Set = false;
            boolean view2Set = false;

            // 只有主频道UI就绪时才设置主视图
            if (currentVideoView.getMainTextureView() != null) {
                if (currentVideoView.getMainTextureView().isAvailable()) {
                    getChannelManager().setupRemoteVideo(currentVideoView.getMainTextureView(), true, targetUid);
                    view1Set = true;
                    Logger.info("✅ 主频道绑定UID: " + targetUid);
                } else {
                    Logger.warn("⚠️ 主频道TextureView Surface未准备好，延迟重试");
                }
            }

            // 只有副频道UI就绪时才设置副视图
            if (currentVideoView.getSubTextureView() != null) {
                if (currentVideoView.getSubTextureView().isAvailable()) {
                    getChannelManager().setupRemoteVideo(currentVideoView.getSubTextureView(), false, dstTargetRemoteUid);
                    view2Set = true;
                    Logger.info("✅ 副频道绑定UID: " + dstTargetRemoteUid);
                } else {
                    Logger.warn("⚠️ 副频道TextureView Surface未准备好，延迟重试");
                }
            }

            Logger.debug(NPStringFog.decode("") + targetUid +
                    NPStringFog.decode("") + dstTargetRemoteUid + ", view1=" + view1Set + ", view2=" + view2Set);
        } else {
            Logger.warn("Cannot setup dual RTC: channelManager is null");
        }
    }

    public final boolean isPkMode2(int mode) {
        return mode == 3 ||
                mode == 4 ||
                mode == 5 ||
                mode == 6;
    }

    /**
     * 设置本地视频预览
     */
    public void setupLocalPreview(RtcEngine rtcEngine) {
        try {
            Logger.info("PKV2-I: [PlayerManager] 🎬 === 开始设置本地视频预览 ===");

            // 私聊模式下禁止调用
            PlayerController controller = PlayerController.getInstance();
            if (controller != null && controller.isPrivateChatActive()) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (currentVideoView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + currentVideoView);
            Logger.info("PKV2-I: [PlayerManager] 🎬 获取videoViewManager: " + videoViewManager);

            // 获取主槽位的容器视图
            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            if (mainSlot == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + mainSlot);
            View containerView = mainSlot.getContainer();
            if (containerView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + containerView);
            Logger.info(NPStringFog.decode("") + containerView.getWidth() + "" + containerView.getHeight());
            Logger.info(NPStringFog.decode("") + containerView.getVisibility());

            VideoCanvas videoCanvas = new VideoCanvas(containerView,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    0); // uid=0表示本地视频

            Logger.info("PKV2-I: [PlayerManager] 🎬 调用rtcEngine.setupLocalVideo，渲染模式: RENDER_MODE_HIDDEN");
            int result = rtcEngine.setupLocalVideo(videoCanvas);
            if (result == 0) {
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.error(NPStringFog.decode("") + result + "，尝试RENDER_MODE_FIT");
                // 尝试备用渲染模式
                videoCanvas = new VideoCanvas(containerView,
                        VideoCanvas.RENDER_MODE_FIT, 0);
                result = rtcEngine.setupLocalVideo(videoCanvas);
                if (result == 0) {
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.error(NPStringFog.decode("") + result);
                    return;
                }
            }

            Logger.info("PKV2-I: [PlayerManager] 🎬 本地视频设置成功，立即触发首帧通知");
            // 本地预览不需要远端视频流，立即触发首帧接收通知
            mainSlot.onFirstFrameReceived2();
            Logger.info(NPStringFog.decode(""));

            // 记录预览模式事件
            EffectReporter reporter = EffectReporter.getInstance();
            if (reporter != null) {
                reporter.report("local_preview", 0, String.valueOf(playMode));
                Logger.info(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.exception("PKV2-E: [PlayerManager] Exception setting up local video for preview", e);
        }
    }

    public final boolean matchesDualMode(int mode1, int mode2) {
        return isPkMode(mode1) && isPkMode2(mode2);
    }

    /**
     * 混合模式：绑定主频道的远端视频
     */
    public final void setupMixedRtc() {
        if (currentVideoView.getMainTextureView() != null && channelManager != null) {
            getChannelManager().setupRemoteVideo(currentVideoView.getMainTextureView(), true, targetUid);
            Logger.debug("Mixed mode RTC video output configured after channel join with target UID: " + targetUid);
        } else {
            Logger.warn("Cannot setup mixed RTC: textureView=" + (currentVideoView.getMainTextureView() != null) +
                    ", channelManager=" + (channelManager != null));
        }
    }

    /**
     * 获取房间切换状态
     */
    public boolean isRoomSwitching() {
        return isRoomSwitching;
    }

    /**
     * 恢复网络视频显示
     */
    public final void restoreNetworkVideo() {
        Logger.info("");

        // 检查当前是否为私聊模式
        PlayerController playerController = PlayerController.getInstance();
        if (playerController == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        if (!playerController.isPrivateChatActive()) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 强制设置副槽位可见
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.normalizeSubSlot();
            if (subSlot != null) {
                Logger.info("PKV2-I: [网络恢复] 🔧 强制设置副槽位可见，确保alpha可以被恢复");
                subSlot.onFirstFrameReceived2(); // 确保alpha可以被恢复
                subSlot.setVisible2(true); // 确保可见
                subSlot.getSlotView().setAlpha(1.0f); // 直接设置alpha为1
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        }

        Logger.info(NPStringFog.decode(""));

        // 恢复PlayerController的私聊模式状态
        playerController.resumeFromBackground();

        Logger.info("");
    }

    /**
     * Bind video view
     */
    public void bindVideoView(PlayerVideoView playerVideoView) {
        Logger.info("Binding video view, current playMode: " + playMode);

        if (this.currentVideoView == playerVideoView) {
            Logger.debug("Same VideoView instance, skipping rebind");
            return;
        }

        this.currentVideoView = playerVideoView;

        if (playerVideoView != null) {
            // 非PK模式时，把已有的playMode应用到新的VideoView，房间切换期间跳过
            if (playMode != 3 && playMode != 4 && playMode != 6 && playMode != 5) {
                if (isRoomSwitching) {
                    Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 房间切换中，跳过应用旧playMode到新VideoView - currentMode: " + playMode);
                    Logger.warn("");
                } else if (playMode != 0) {
                    Logger.info("Applying existing play mode " + playMode + " to newly bound VideoView");
                    playerVideoView.setPlayMode(playMode);
                } else {
                    Logger.info("");
                    Logger.debug("预创建视图完成，等待正式setPlayMode调用");
                }
            } else {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 当前playMode是PK模式(" + playMode + NPStringFog.decode(""));
                Logger.warn("");
                Logger.info("");
            }

            // VideoView绑定后，如果当前是RTC模式，需要重新设置视频输出
            ChannelManager targetChannelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (targetChannelManager != null && isRtcMode(this.playMode)) {
                boolean needSetupVideo = false;
                
                // 检查主频道是否已加入，如果已加入则需要重新设置视频输出
                if (targetChannelManager.isMainChannelReady()) {
                    Logger.info("🔥 检测到主频道已加入，需要重新设置视频输出");
                    needSetupVideo = true;
                }
                
                // 对于副频道模式，也需要检查
                if (this.playMode == 3 && isPlayerReady()) {
                    Logger.info("🔥 检测到副频道已加入，需要重新设置视频输出");
                    needSetupVideo = true;
                }
                
                if (needSetupVideo) {
                    Logger.info("🔥 VideoView绑定后重新设置RTC视频输出");
                    setupRtcVideoOutput();
                }
            }

            // 如果是RTMP模式，更新播放器的视图引用
            if (isStoppedState(playMode)) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 检测到RTMP模式，更新播放器视图引用");
                updateVideoViews(playerVideoView);
            }

            // 私聊模式下，VideoView绑定完成后进行完整初始化
            if (playMode == 7) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 VideoView绑定完成，私聊模式 - 进行完整初始化");
                
                PlayerController pc = PlayerController.getInstance();
                if (pc != null && pc.isPrivateChatActive()) {
                    pc.startCall();
                    pc.ensureMainThreadSwap();
                    pc.refreshUiForCurrentState();

                    Logger.info(NPStringFog.decode(""));
                }
            }
            
            // 设置效果管理器容器，未初始化时每500毫秒重试
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EffectManager layoutHelper = getLayoutHelper();
                    if (layoutHelper != null && layoutHelper.isInitialized()) {
                        Logger.info(NPStringFog.decode(""));
                        // 设置容器视图
                        View containerView = playerVideoView.getView();
                        if (containerView instanceof ViewGroup) {
                            layoutHelper.attachContainer((ViewGroup) containerView);
                        }
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                        handler.postDelayed(this, 500);
                    }
                }
            }, 200);

            // Report view binding immediately
            PlayerManager currentInstance = this;
            new Handler(Looper.getMainLooper()).post(() -> {
                currentInstance.reportViewBinding(playerVideoView);
            });
        }
    }

    /**
     * 检查mode是否需要RTC模式配置
     */
    public final boolean isRtcMode(int mode) {
        return mode == 1 ||
               mode == 3 ||
               mode == 4 ||
               mode == 6 ||
               mode == 7;
    }

    /**
     * 设置RTC视频输出
     * 在频道加入成功后调用
     */
    public void setupRtcVideoOutput() {
        if (currentVideoView == null) {
            Logger.warn("No video view bound, cannot setup RTC video output");
            return;
        }

        Logger.info("Setting up RTC video output after channel join, mode: " + playMode);

        // 检查并更新当前VideoView所属房间的槽位映射
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        if (viewManager != null && currentVideoView != null) {
            // 获取当前VideoView关联的房间ID
            String currentRoomId = currentVideoView.getViewTag();
            if (currentRoomId != null && !currentRoomId.isEmpty()) {
                Logger.info("" + currentRoomId);

                // 确保房间ID映射到主槽位
                Integer currentMappedSlot = viewManager.getRoomSlotMap().get(currentRoomId);
                if (currentMappedSlot == null || currentMappedSlot != viewManager.getMainSlotIndex()) {
                    Logger.info("" +
                            currentRoomId + NPStringFog.decode("") + currentMappedSlot +
                            NPStringFog.decode("") + viewManager.getMainSlotIndex());

                    viewManager.getRoomSlotMap().put(currentRoomId, viewManager.getMainSlotIndex());
                    Logger.info("🔄 已更新房间ID到槽位映射: " + currentRoomId + "" + viewManager.getMainSlotIndex());
                }

                // PK模式下确保副槽位可见
                if (isPkMode2(playMode)) {
                    VideoViewSlot subSlot = viewManager.normalizeSubSlot();
                    if (subSlot != null) {
                        subSlot.setVisible2(true);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        Logger.info("🔄 已确保副槽位可见并设置布局模式");
                    }
                }
            } else {
                Logger.warn("🔄 当前VideoView的房间ID为空，跳过槽位同步");
            }
        }

        // 根据当前播放模式设置不同的RTC视频输出
        switch (playMode) {
            case 4:
                setupMixedRtc();
                break;

            case 1:
                playCurrentSource();
                break;

            case 6:
                reloadSource();
                break;

            case 7:
                // 私聊模式：恢复网络槽位显示
                restoreNetworkVideo();
                break;

            case 8:
                // 音频模式，不需要视频输出
                Logger.debug(NPStringFog.decode(""));
                break;

            case 3:
                setupDualRtc();
                break;

            default:
                Logger.warn("Unsupported play mode for RTC setup: " + playMode);
                break;
        }
    }

    public static class ChannelEntry {
        public final String id;
        public final String name;
        public final int value;
        public final ChannelSession.Config config;

        public ChannelEntry(String id, String name, int value, ChannelSession.Config config) {
            this.id = id;
            this.name = name;
            this.value = value;
            this.config = config;
        }
    }
}
