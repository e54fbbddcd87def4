package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.video.VideoViewManager;

import log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

import obfuse.NPStringFog;

public class PrivateChatController {
    public EventCenter eventCenter;
    public ChannelManager channelManager;
    public boolean started = false;

    public volatile CanvasState state = CanvasState.NOT_SET;

    public String label = "";

    public int counter = 0;

    public int remoteUid = 0;


    public volatile boolean isPending = false;

    public boolean remoteCameraEnabled = true; // 远程用户摄像头状态，默认为开启

    public volatile boolean swapping = false; // 画面交换进行中标志

    public volatile boolean fromPreviewMode = false;

    public final void setupRemoteVideoToMainView(VideoViewManager videoViewManager, int uid) {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            Logger.warn(NPStringFog.decode("") + Thread.currentThread().getName() + NPStringFog.decode(""));
            new Handler(Looper.getMainLooper()).post(() -> showRemoteVideo(videoViewManager, uid));
            return;
        }

        try {
            // 1. 获取远程视频TextureView
            TextureView remoteTextureView = videoViewManager.getMainTextureView();

            if (remoteTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideoToMainViewInternal开始 - 设置前TextureView状态:");
            Logger.info(NPStringFog.decode("") + visibilityName(remoteTextureView.getVisibility()) +
                    ", alpha: " + remoteTextureView.getAlpha() +
                    NPStringFog.decode("") + remoteTextureView.isAvailable() +
                    NPStringFog.decode("") + remoteTextureView.getWidth() + "" + remoteTextureView.getHeight());

            // 2. 清理远程TextureView可能存在的旧状态
            try {
                ViewParent parent = remoteTextureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;

                    // 隐藏同一父容器中的云渲染视图
                    for (int i = 0; i < parentGroup.getChildCount(); i++) {
                        View child = parentGroup.getChildAt(i);
                        String className = child.getClass().getSimpleName();

                        if (className.contains("TXCloud") || className.contains("CloudVideo")) {
                            if (child.getVisibility() != View.INVISIBLE) {
                                child.setVisibility(View.INVISIBLE);
                                Logger.info(NPStringFog.decode("") + className + NPStringFog.decode(""));
                            }
                        }
                    }

                    // 确保父容器状态正常
                    if (parentGroup.getAlpha() < 1.0f) {
                        parentGroup.setAlpha(1.0f);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + e.getMessage());
            }

            // 3. 确保远程TextureView可见
            remoteTextureView.setVisibility(View.VISIBLE);
            remoteTextureView.setAlpha(1.0f);
            remoteTextureView.setZ(10.0f);
            Logger.info("PKV2-I: [PrivateChat] 🔍 主窗口TextureView状态 - 可见性: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.info(
                    "PKV2-DIAG: [PrivateChat] 🔍 设置后TextureView状态 - 可见性: " + visibilityName(remoteTextureView.getVisibility())
                            +
                            ", alpha: " + remoteTextureView.getAlpha());

            // 4. 检查远程用户视频开关状态
            if (!remoteCameraEnabled) {
                Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int emptyResult = channelManager.getEngine().setupRemoteVideo(emptyCanvas);
                remoteTextureView.setVisibility(View.INVISIBLE);
                Logger.info(NPStringFog.decode("") + emptyResult);

                // 交换位置期间跳过UI更新，由updateUIForVideoState统一处理
                if (!swapping) {
                    ChannelManager manager = channelManager;
                    if (manager == null) {
                        manager = ChannelManager.getInstance();
                    }
                    boolean shouldPause = manager != null ? manager.shouldPauseVideo() : true;

                    // 在主线程中更新视频状态
                    new Handler(Looper.getMainLooper()).post(() -> resumeVideo(shouldPause));
                } else {
                    Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                }
                return;
            }

            // 5. 远程用户视频已开启，设置正常画布
            Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");

            // 5.1 检查远程TextureView Surface状态
            boolean surfaceAvailable = remoteTextureView.isAvailable();
            Logger.info(NPStringFog.decode("") + (surfaceAvailable ? "" : ""));

            if (!surfaceAvailable) {
                Logger.warn(NPStringFog.decode(""));
                remoteTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info(NPStringFog.decode(""));
                        remoteTextureView.setSurfaceTextureListener(null);

                        // Surface就绪后重新设置画布
                        callSetStatusFor(PrivateChatController.this, videoViewManager, uid);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }
                });
                return;
            }

            // 5.2 先用空画布重置远程用户画布
            try {
                VideoCanvas resetCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int resetResult = channelManager.getEngine().setupRemoteVideo(resetCanvas);
                Logger.info("" + resetResult + ", uid=" + uid);
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + e.getMessage());
            }

            // 5.3 设置远程用户画布绑定
            VideoCanvas remoteCanvas = new VideoCanvas(remoteTextureView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
            int result = channelManager.getEngine().setupRemoteVideo(remoteCanvas);
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 setupRemoteVideo调用结果: " + result + ", uid: " + uid);

            if (result != 0) {
                Logger.error(NPStringFog.decode("") + result);
                Logger.warn(NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryRemoteToMainWindow(videoViewManager, uid);
                }, 100);
                return;
            }

            // 监听Surface状态并统计收到的帧
            int[] frameCount = {0};
            remoteTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 远程视频TextureView Surface重新可用: " + width + "" + height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                    Logger.warn(NPStringFog.decode(""));
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    frameCount[0]++;
                    // 避免刷屏，只打印前3帧和每100帧
                    if (frameCount[0] <= 3 || frameCount[0] % 100 == 0) {
                        Logger.info("" + frameCount[0] + "");
                    }
                }
            });

            // 在下一帧重新布局并刷新TextureView及其父容器
            remoteTextureView.post(() -> {
                remoteTextureView.requestLayout();
                remoteTextureView.invalidate();
                ViewParent p = remoteTextureView.getParent();
                if (p instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) p;
                    parent.requestLayout();
                    parent.invalidate();
                }
                Logger.info(NPStringFog.decode(""));
            });

            Logger.info(NPStringFog.decode("") + result);

            // 通知PlayerLayoutContainer远程Canvas已就绪
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                    container.onRemoteCanvasReady();
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

            // 检查TextureView状态
            boolean isAvailable = remoteTextureView.isAvailable();
            int visibility = remoteTextureView.getVisibility();
            float alpha = remoteTextureView.getAlpha();
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + isAvailable + NPStringFog.decode("")
                    + remoteTextureView.getWidth() + "" + remoteTextureView.getHeight() +
                    NPStringFog.decode("") + visibilityName(visibility) + ", Alpha: " + alpha);

            // 检查父容器可见性
            ViewParent p = remoteTextureView.getParent();
            if (p instanceof View) {
                View parent = (View) p;
                float parentAlpha = parent.getAlpha();
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parent.getVisibility()) +
                        ", Alpha: " + parentAlpha + NPStringFog.decode("") + parent.getWidth() + "" + parent.getHeight());

                if (parentAlpha < 1.0f) {
                    // 在下一帧恢复父容器alpha
                    parent.post(() -> {
                        parent.setAlpha(1.0f);
                        Logger.info(NPStringFog.decode(""));
                    });
                } else {
                    Logger.info(NPStringFog.decode("") + parentAlpha);
                }
            }

            if (!isAvailable) {
                Logger.warn(NPStringFog.decode(""));
            }
            if (visibility != View.VISIBLE) {
                Logger.warn(NPStringFog.decode("") + visibilityName(visibility));
            }
            if (alpha < 1.0f) {
                Logger.warn(NPStringFog.decode("") + alpha);
            }
            Logger.info(NPStringFog.decode(""));

            // 通知PlayerLayoutContainer远程Canvas已就绪
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 通知PlayerLayoutContainer远程视频Canvas已就绪");
                    container.onRemoteCanvasReady();
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public final void clearVideoCanvases() {
        try {
            Logger.info("PKV2-I: [PrivateChat] 🧹 切换前清空所有视频Canvas并隐藏TextureView");

            if (channelManager == null || channelManager.getEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 隐藏主窗口和小窗口TextureView
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                View mainView = videoViewManager.getMainTextureView();
                View smallView = videoViewManager.getSmallTextureView();

                if (mainView != null) {
                    mainView.setVisibility(View.INVISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }

                if (smallView != null) {
                    smallView.setVisibility(View.INVISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }
            }

            // 清空本地视频Canvas
            VideoCanvas localCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            channelManager.getEngine().setupLocalVideo(localCanvas);
            Logger.info(NPStringFog.decode(""));

            // 清空远程视频Canvas
            if (remoteUid != 0) {
                VideoCanvas remoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);
                channelManager.getEngine().setupRemoteVideo(remoteCanvas);
                Logger.info(NPStringFog.decode("") + remoteUid + "");
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
}
