package app.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import app.video.VideoViewManager;
import log.Logger;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import obfuse.NPStringFog;
import rtc.ChannelSession;

/**
 * 私聊模式控制器
 */
public class PrivateChatController {

    // ==================== 成员变量 ====================

    public final AtomicBoolean running = new AtomicBoolean(false);
    public boolean started = false;

    // 状态管理
    public volatile ChatJoinState joinState = ChatJoinState.NOT_SET;
    public volatile boolean joinInProgress = false;
    public volatile boolean isPending = false;

    // 频道配置
    public String channelName = "";
    public String token = "";
    public int selfUid = 0;
    public int remoteUid = 0;

    public int canvasWidth = 1280; // 画布宽度
    public int maxHeight = 720; // 画布高度
    public int frameRate = 15; // 帧率
    public String callType = "";

    public ChannelManager channelManager;
    public EventCenter eventCenter;

    // 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";

    public int videoWidth = 0;
    public int videoHeight = 0;

    // 布局参数
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int rightViewTop = 0;
    public int rightViewPos = 0;

    public boolean videoPositionRight = false;

    public boolean remoteCameraEnabled = true;
    public volatile boolean fromPreviewMode = false;

    public volatile boolean remoteUserJoined = false;

    public void onRemoteUserJoined(int uid) {
        Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + NPStringFog.decode("") + remoteUid);
        if (uid == remoteUid) {
            Logger.info(NPStringFog.decode(""));
            this.remoteUserJoined = true;

            // 手动订阅远程用户的视频流：通过 muteRemoteVideoStream / muteRemoteAudioStream 的 mute=false 来触发
            if (channelManager != null && channelManager.getEngine() != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                try {
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteVideoStream(uid=" + uid + ", mute=false) → result: " + channelManager.getEngine().muteRemoteVideoStream(uid, false));
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteAudioStream(uid=" + uid + ", mute=false) → result: " + channelManager.getEngine().muteRemoteAudioStream(uid, false));
                    Logger.info(NPStringFog.decode(""));
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 在主线程应用视频设置
            new Handler(Looper.getMainLooper()).post(() -> {
                applyVideoSetting(uid);
            });
        } else {
            Logger.warn(NPStringFog.decode("") + uid + NPStringFog.decode("") + remoteUid);
        }
    }

    /**
     * 远程用户视频状态变化回调
     */
    public void onRemoteVideoStateChanged(int uid, int state, int reason) {
        if (uid != remoteUid) return;

        Logger.info("" + uid + ", State: " + state + "(" + (state == 0 ? "STOPPED" : state == 1 ? "STARTING" : state == 2 ? "DECODING" : "UNKNOWN") + "), " +
            "Reason: " + reason + "(" + (reason == 3 ? "REMOTE_MUTED" : reason == 5 ? "REMOTE_UNMUTED" : reason == 6 ? "LOCAL_MUTED" : String.valueOf(reason)) + ")");

        // 确定当前摄像头状态
        boolean currentEnabled = remoteCameraEnabled; // 默认保持当前状态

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
            if (fromPreviewMode) {
                Logger.info(NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    rebindCanvasDelayed();
                }, 100);
            } else {
                Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
                // 只更新远程视频Canvas位置，不重新设置整个Canvas
                VideoViewManager viewManager = VideoViewManager.getInstance();
                if (viewManager != null && channelManager != null && channelManager.getEngine() != null) {
                    if (videoPositionRight) {
                        moveRemoteToSmallWindow(viewManager, remoteUid);
                    } else {
                        moveRemoteToLargeWindow(viewManager, remoteUid);
                    }
                }
            }
        }

        // 状态变化时才回调
        if (currentEnabled != remoteCameraEnabled) {
            remoteCameraEnabled = currentEnabled;
            Logger.info(NPStringFog.decode("") + remoteCameraEnabled);

            boolean finalIsRemoteVideoEnabled = currentEnabled;
            new Handler(Looper.getMainLooper()).post(() ->
                onRemoteCameraChanged(finalIsRemoteVideoEnabled, uid)
            );
        }
    }

    public final int joinChannel() {
        ChannelManager manager = channelManager;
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
        if (!started) {
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
        Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + remoteUserJoined + ", targetUid=" + remoteUid + ", isRemoteVideoEnabled=" + remoteCameraEnabled + ", isVideoPositionRight=" + videoPositionRight + ", isFromPreviewMode=" + fromPreviewMode);

        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 只有远程用户已加入时才恢复视图
        if (remoteUserJoined && remoteUid != 0) {
            // 确保Surface已准备好
            TextureView textureView = viewManager.getTextureView();
            if (textureView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (textureView.isAvailable()) {
                Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                setupVideo(viewManager);
            } else {
                Logger.info(NPStringFog.decode(""));
                // 等待Surface准备好
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public final void postLocalVideoSetup(VideoViewManager viewManager2) {
                        PrivateChatController.callAttachLayout(PrivateChatController.this, viewManager2);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        if (!PrivateChatController.isEnabled(PrivateChatController.this)) {
                            Logger.warn(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                        textureView.setSurfaceTextureListener(null);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            postLocalVideoSetup(viewManager);
                        }, 50);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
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

    public final void parseLayoutParams(Map params) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        // 小窗口参数写入
        if (params.containsKey("smallW")) {
            int originalSmallW = ((Number) params.get("smallW")).intValue();
            videoWidth = dpToPx(originalSmallW);
            Logger.info(NPStringFog.decode("") + originalSmallW + "" + videoWidth + "");
        }
        if (params.containsKey("smallH")) {
            int originalSmallH = ((Number) params.get("smallH")).intValue();
            videoHeight = dpToPx(originalSmallH);
            Logger.info(NPStringFog.decode("") + originalSmallH + "" + videoHeight + "");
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

    public final void startCall(Map params) {
        token = (String) params.get("token");
        channelName = (String) params.get("channelId");
        Object uidValue = params.get("uid");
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
            canvasWidth = ((Number) params.get("width")).intValue();
        }
        if (params.containsKey("height")) {
            maxHeight = ((Number) params.get("height")).intValue();
        }
        if (params.containsKey("fps")) {
            frameRate = ((Number) params.get("fps")).intValue();
        }

        if (params.containsKey("callType")) {
            callType = (String) params.get("callType");
            Logger.info(NPStringFog.decode("") + callType + NPStringFog.decode("") + "CALL_TYPE_VIDEO".equals(callType));
        } else {
            callType = "";
            Logger.warn(NPStringFog.decode(""));
        }

        parseLayoutParams(params);
        prepareCall();
        startChannel();
    }

    public final void resumeVideoIfNeeded() {
        if (isPending && started) {
            Logger.warn(NPStringFog.decode(""));
            isPending = false;
            syncLayout();
        }
    }

    public final void rejoinChannel() {
        try {
            // 频道管理器或参数为空，无法加入频道
            if (channelManager == null || token == null || channelName == null) {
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
            String currentId = channelManager.getMainChannelName();
            boolean isReady = channelManager.isMainChannelReady();
            Logger.info("🎯 当前频道状态 - ID: " + currentId + NPStringFog.decode("") + isReady);
            Logger.info("" + channelName);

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
                    playerManager.setPlayMode(7);
                }
            }
        } catch (Exception e) {
            Logger.exception("", e);
            // 发生异常时也需要重置标志
            joinInProgress = false;
        }
    }

}
