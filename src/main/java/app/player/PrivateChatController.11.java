package app.player;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

import obfuse.NPStringFog;

import render.TextureViewPool;

public class PrivateChatController {
    // 基础组件
    public ChannelManager engine;
    public VideoViewManager videoManager;
    public PlayerLayoutContainer layoutContainer;
    public boolean started = false;

    public volatile ChatJoinState state = ChatJoinState.NOT_SET;

    public String statusText = "";
    public int retryCount2 = 0;

    //  状态保持机制：小窗口状态标识
    public volatile boolean isShowingSmallWindow = false;

    // 远程用户摄像头是否开启
    public boolean remoteCameraOn = true;

    // 正在交换大小窗口位置
    public volatile boolean isSwappingPositions = false;

    public volatile boolean isRetrying = false;

    public final void setRemoteVideoToLargeWindow(TextureViewPool viewPool, int uid) {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u6b65\u9aa42\uff1a\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3");
        setupLargeRemoteVideo(viewPool, uid);
    }

    /**
     * 将远程视频设置到小窗口；远程摄像头关闭时设置空画布并隐藏视图
     */
    public final void moveRemoteToSmallWindow(TextureViewPool viewPool, int uid) {
        try {
            Logger.info("" + uid
                    + "\u5230\u5c0f\u7a97\u53e3\uff0c\u8fdc\u7a0b\u6444\u50cf\u5934\u72b6\u6001: " + remoteCameraOn);
            TextureView textureView = viewPool.getTextureView(PlayMode.PRIVATE_CHAT);
            if (textureView == null) {
                Logger.fail(NPStringFog.decode(""));
                return;
            }
            boolean cameraOn = remoteCameraOn;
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
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                            Logger.info(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            PrivateChatController.resumeSmallWindowSetup(PrivateChatController.this, viewPool, uid);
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
                VideoCanvas canvas = new VideoCanvas(textureView, 1, uid);
                int setupRemoteVideo = engine.getRtcEngine().setupRemoteVideo(canvas);
                if (setupRemoteVideo == 0) {
                    Logger.info(NPStringFog.decode("")
                            + setupRemoteVideo);
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcfa \u6211\u65b9\u80fd\u770b\u5230\u5bf9\u65b9\u7684\u753b\u9762");
                    textureView.setVisibility(0);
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
                            + setupRemoteVideo);
                    return;
                }
                Logger.fail(NPStringFog.decode("")
                        + setupRemoteVideo);
                return;
            }
            Logger.info("[PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5173\u95ed\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
            VideoCanvas canvas = new VideoCanvas(null, 1, uid);
            int setupRemoteVideo = engine.getRtcEngine().setupRemoteVideo(canvas);
            textureView.setVisibility(4);
            Logger.info(NPStringFog.decode("")
                    + setupRemoteVideo);
            if (!isSwappingPositions) {
                Logger.info("[PrivateChat] \ud83c\udfa8 \u8fdc\u7a0b\u6444\u50cf\u5934\u5173\u95ed \u2192 \u89e6\u53d1UI\u66f4\u65b0\u663e\u793a\u5706\u5f62\u5934\u50cf");
                ChannelManager manager = engine;
                if (manager == null) {
                    manager = ChannelManager.getInstance();
                }
                if (manager != null) {
                    localVideoEnabled = manager.isLocalVideoEnabled();
                }
                updateUIForVideoState(localVideoEnabled, false);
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

    public final void showRemoteVideo(TextureViewPool viewPool, int uid) {
        setupLargeRemoteVideo(viewPool, uid);
    }
}
