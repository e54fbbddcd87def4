package app.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

import app.video.VideoViewManager;

import obfuse.NPStringFog;

import app.rtc.ChannelSession;

public class PrivateChatController {

    public static volatile boolean debugLogging = false;
    

    
    public EventCenter bridge;
    public PlayerLayoutContainer layoutContainer;
    public boolean started = false;
    public boolean videoPositionRight = false;
    public long startTime = 0;
    public volatile CanvasState state = CanvasState.NOT_SET;
    public String statusText = "";
    public int retryCount2 = 0;
    public int rightViewPos = 0;
    public String channelName = "";
    public String token = "";
    public int selfUid = 0;
    public volatile boolean joinInProgress = false;
    public volatile boolean isPending = false;
    public volatile boolean remoteUserJoined = false;
    public volatile boolean fromPreviewMode = false;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean canvasBound = new AtomicBoolean(false);

    public ChannelManager engine;

    public final void rejoinChannel() {
        try {
            String currentMainChannel;
            boolean isMainChannelReady;
            
            // 1. 获取当前状态
            currentMainChannel = engine.getMainChannelName();
            isMainChannelReady = engine.isMainChannelReady();

            Logger.info("");
            Logger.info(NPStringFog.decode("") + currentMainChannel);
            Logger.info(NPStringFog.decode("") + channelName);
            Logger.info(NPStringFog.decode("") + isMainChannelReady);

            if (isMainChannelReady && channelName != null && channelName.equals(currentMainChannel)) {
                Logger.info(NPStringFog.decode(""));
                Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                // 重置joinInProgress标志
                joinInProgress = false;
                return;
            }
            if (engine.isMainChannelReady() &&
                    channelName.equals(engine.getMainChannelName())) {
                // mainChannel已经在正确的频道上，不要重复操作
                Logger.info(NPStringFog.decode(""));
                return;
            }

            // mainChannel需要加入新频道
            Logger.info("🎯 需要加入频道: " + channelName);
            int result = engine.joinMainChannel(channelName, token, selfUid, ChannelSession.ClientRole.BROADCASTER);
            
            if (result == 0) {
                Logger.info("✅ 重新加入频道成功");
                
                // 重新加入后同步设置播放模式
                PlayerManager player = PlayerManager.getInstance();
                if (player != null) {
                    Logger.info("🎯 重新加入后设置播放模式为私聊模式");
                    player.setPlayMode(7);
                }
                
                // 加入成功，重置标志
                joinInProgress = false;
                
            } else if (result == -17) {
                Logger.error("");
                Logger.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                Logger.error("");
                
                // 加入失败，重置标志
                joinInProgress = false;
                
            } else {
                Logger.error("" + result);
                
                // 重置标志
                joinInProgress = false;
            }
            
        } catch (Exception e) {
            Logger.exception("", e);
            
            // 异常情况下重置标志
            joinInProgress = false;
            Logger.debug("");
        }
    }
    
    /**
     * 设置视频可见性
     * @param localVideoVisible 是否显示本地视频
     * @param remoteVideoVisible 是否显示远端视频
     */
    public void setVideoVisibility(boolean localVideoVisible, boolean remoteVideoVisible) {
        Logger.info("👁️ 设置视频可见性 - 本地: " + localVideoVisible + NPStringFog.decode("") + remoteVideoVisible);
        
        try {
            // 通过PlayerLayoutContainer实例设置视频可见性
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.setVideoVisible(localVideoVisible, remoteVideoVisible);
                Logger.info("✅ 视频可见性设置已传递到布局容器");
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
            
        } catch (Exception e) {
            Logger.error("❌ 设置视频可见性失败: " + e.getMessage());
        }
    }
    

    public final void dispatchEvent(String eventName, Object eventData) {
        // 处理事件
        handleFirstFrameEvent(eventData);
    }

    
    public void setCameraEnabled(boolean enabled) {
        this.isPending = enabled;
        
        if (!enabled) {
            cancelPendingShow();
        }
    }
    
    /**
     * 延迟保底：远端用户已加入时把其视频绑定到大窗
     */
    public final void applyFallbackBinding(int finalTargetUid) {
        if (remoteUserJoined && finalTargetUid != 0) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.info("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + finalTargetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            
            // 获取VideoViewManager实例
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                moveRemoteToLargeWindow(videoViewManager, finalTargetUid);
            } else {
                Logger.error(NPStringFog.decode(""));
            }
        } else {
            Logger.warn(NPStringFog.decode("") + finalTargetUid + ", isRemoteUserJoined=" + remoteUserJoined + "");
        }
    }
    
    /**
     * 设置本地视频到主窗口（带Surface检测）
     */
    public final void setupLocalVideoToMainView(VideoViewManager videoViewManager) {
        try {
            // 获取mainChannel对象
            ChannelManager mainChannel = engine;
            if (mainChannel == null) {
                mainChannel = ChannelManager.getInstance();
            }
            
            // 检查用户摄像头状态
            boolean isUserMicOn = true;
            if (mainChannel != null) {
                isUserMicOn = mainChannel.isVideoAllowed();
            }
            
            Logger.info("[PrivateChat] 📺 设置本地视频到大窗口，用户摄像头状态: " + isUserMicOn);
            
            // 1. 获取TextureView实例
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 2. 检查TextureView的Surface是否已准备好
            if (!mainTextureView.isAvailable()) {
                Logger.warn(NPStringFog.decode(""));
                
                // 使用SurfaceTextureListener异步设置Canvas
                final boolean isUserMicOnCopy = isUserMicOn;

                
                // 设置SurfaceTextureListener
                class PrivateChatSurfaceListener implements TextureView.SurfaceTextureListener {

                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraOn) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        callSetVisibility(PrivateChatController.this, manager, cameraOn);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                        // 防重入
                        if (!getSwapGuard(PrivateChatController.this).compareAndSet(false, true)) {
                            Logger.info(NPStringFog.decode(""));
                            return;
                        }
                        
                        Logger.info(NPStringFog.decode("") + width + "" + height + NPStringFog.decode(""));
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                        
                        // 释放启动守卫
                        getStartGuard(PrivateChatController.this).set(false);
                        
                        // 移除监听器
                        mainTextureView.setSurfaceTextureListener(null);
                        
                        // 在主线程执行Canvas设置
                        new Handler(Looper.getMainLooper()).post(() -> {
                            setupOnMainThread(videoViewManager, isUserMicOnCopy);
                        });
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                        Logger.info(NPStringFog.decode("") + width + "" + height);
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                        Logger.info(NPStringFog.decode(""));
                        
                        // 释放启动守卫
                        getStartGuard(PrivateChatController.this).set(false);
                        
                        return true; // 返回true表示Surface将被释放
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture st) {
                        // 渲染更新，不需要处理
                    }
                }
                // 设置监听器
                running.set(true);
                canvasBound.set(false);
                int expectedHash = mainTextureView.hashCode();

                mainTextureView.setSurfaceTextureListener(new PrivateChatSurfaceListener());

                // 保底超时（200ms）
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> {
                            checkSurfaceTimeout(videoViewManager, expectedHash, isUserMicOnCopy);
                        }, 200);

                
            } else {
                // 3. Surface已经准备好，直接设置Canvas
                running.set(false);
                canvasBound.set(true);
                setupLocalCanvas(videoViewManager, isUserMicOn);
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 重新应用视频可见性设置
     */
    public final void reapplyVideoVisibility(PlayerLayoutContainer container) {
        try {
            // 重新获取参数并应用
            ChannelManager channelManager = getChannelManager();
            boolean isUserCameraOn = true;
            if (channelManager != null) {
                isUserCameraOn = channelManager.isVideoAllowed();
            }
            
            boolean isCurrentlyVideoEnabled = isVideoEnabled();
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + isUserCameraOn + NPStringFog.decode("") + isCurrentlyVideoEnabled);
            container.setVideoVisible(isUserCameraOn, isCurrentlyVideoEnabled);
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 用 mainChannel 的 engine 设置本地画布
     */
    public final void setupLocalCanvas(VideoViewManager videoViewManager, boolean isUserMicOn) {
        try {
            // 1. 获取当前大窗TextureView
            View mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 2. 获取mainChannel的Engine
            ChannelManager mainChannel = engine;
            if (mainChannel == null || mainChannel.getEngine() == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }
            
            // 3. 根据用户摄像头状态决定是否显示本地视频
            if (isUserMicOn) {
                Logger.info("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

                // 4. 设置本地视频画布
                VideoCanvas localCanvas = new VideoCanvas(mainTextureView, 1, 0);
                int setupResult = engine.getEngine().setupLocalVideo(localCanvas);

                // 5. 启动预览
                int startPreviewResult = engine.getEngine().startPreview();

                if (setupResult == 0 && startPreviewResult == 0) {
                    // 确保TextureView可见并带有正确的Z轴顺序
                    mainTextureView.setVisibility(View.VISIBLE);
                    mainTextureView.setZ(10.0f); // 确保本地视频在前景

                    Logger.info(NPStringFog.decode("") + setupResult + ", startPreview: " + startPreviewResult);
                    Logger.info("PKV2-DIAG: [PrivateChat] 📡 本地视频推流状态: 已启动，对方应该能看到我方画面");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 视频参数: TextureView可见=" + (mainTextureView.getVisibility() == View.VISIBLE) + 
                              ", Width=" + mainTextureView.getWidth() + ", Height=" + mainTextureView.getHeight());
                } else {
                    Logger.error(NPStringFog.decode("") + setupResult + ", startPreview: " + startPreviewResult);
                    Logger.error(NPStringFog.decode(""));
                }

            } else {
                Logger.info("[PrivateChat] 🚫 用户摄像头关闭，设置空画布");
                
                // 设置空画布（不停止预览，支持后续重新打开）
                VideoCanvas emptyCanvas = new VideoCanvas(null, 1, 0);
                int setupResult = engine.getEngine().setupLocalVideo(emptyCanvas);
                
                // 隐藏TextureView避免显示残留内容
                mainTextureView.setVisibility(View.INVISIBLE);
                
                // 注意：不调用 engine.stopPreview()，这样后续可以重新启动预览
                Logger.info(NPStringFog.decode("") + setupResult);
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Surface超时检查
     */
    public final void checkSurfaceTimeout(VideoViewManager videoView,
                                     int expectedHash,
                                     boolean cameraOn) {

        // ① 生命周期检查
        if (!running.get()) {
            Logger.info(NPStringFog.decode(""));
            return;
        }

        if (!canvasBound.compareAndSet(false, true)) {
            Logger.info(NPStringFog.decode(""));
            return;
        }


        // ② Phase 检查
        if (!started) {
            Logger.info(NPStringFog.decode(""));
            running.set(false);
            return;
        }

        // ③ 位置检查
        if (!videoPositionRight) {
            Logger.info(NPStringFog.decode(""));
            running.set(false);
            return;
        }

        // ④ View 检查
        TextureView view = videoView.getMainTextureView();
        if (view == null || view.hashCode() != expectedHash) {
            Logger.info(NPStringFog.decode(""));
            running.set(false);
            return;
        }

        // 清理守卫
        running.set(false);
        view.setSurfaceTextureListener(null);


        if (!view.isAvailable()) {
            Logger.warn(NPStringFog.decode(""));
        } else {
            Logger.info("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
        }

        setupLocalCanvas(videoView, cameraOn);
    }


}
