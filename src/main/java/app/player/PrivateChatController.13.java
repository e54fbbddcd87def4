package app.player;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

/**
 * 私聊控制器 - 负责小窗视频的Canvas管理
 */
public class PrivateChatController {
    
    public ChannelManager engine;
    public EventCenter bridge;
    
    // Canvas状态管理
    public enum CanvasState {
        NOT_SET,        // 未设置
        SETTING,        // 设置中
        SET_LOCAL_ONLY, // 只设置了本地
        SET_REMOTE_ONLY,// 只设置了远程
        SET_COMPLETE;   // 完全设置完成

        public static CanvasState[] allStates() {
            return new CanvasState[]{NOT_SET, SETTING, SET_LOCAL_ONLY, SET_REMOTE_ONLY, SET_COMPLETE};
        }
    }
    
    public volatile CanvasState state = CanvasState.NOT_SET;
    public volatile long canvasSetTime = 0;  // 记录Canvas设置时间
    
    public String statusText = "";
    public int retryCount2 = 0;
    
    public int rightViewPos = 0;
    public int maxHeight = 720;     // 最大高度
    public int frameRate = 15;      // 帧率
    
    public volatile boolean fromPreviewMode = false;

    public final AtomicBoolean enabled = new AtomicBoolean(false);
    
    /**
     * 设置本地Canvas
     * @param textureView TextureView
     * @param fromSetSurface 是否由SurfaceTexture可用回调触发
     */
    public final void setupLocalCanvas(final TextureView textureView, final boolean fromSetSurface) {
        try {
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa8 \u6267\u884cCanvas\u8bbe\u7f6e\uff08Surface\u5df2\u51c6\u5907\u597d\uff09");
            
            // 详细的View状态调试信息
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca TextureView\u72b6\u6001 - \u5c3a\u5bf8: " + 
                     textureView.getWidth() + "" + textureView.getHeight() + 
                     NPStringFog.decode("") + textureView.isAvailable() +
                     NPStringFog.decode("") + visibilityName(textureView.getVisibility()));
            
            ChannelManager channel = engine != null ? engine : ChannelManager.getInstance();
            
            // 检查用户的摄像头状态
            boolean cameraEnabled = channel != null ? channel.isCameraEnabled() : true;
            Logger.info(NPStringFog.decode("") + cameraEnabled);
            
            if (!cameraEnabled) {
                // 摄像头关闭时设置空画布
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udeab \u7528\u6237\u5df2\u5173\u95ed\u6444\u50cf\u5934\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
                Logger.info(NPStringFog.decode(""));
                
                // 渲染模式 1，镜像模式 0
                VideoCanvas emptyCanvas = new VideoCanvas(null, 1, 0);
                int ret = channel.getRtcEngine().setupLocalVideo(emptyCanvas);
                
                Logger.info(NPStringFog.decode("") + ret);
                
                if (ret == 0) {
                    // 更新Canvas状态
                    state = CanvasState.SET_COMPLETE;
                    canvasSetTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u7a7a\u753b\u5e03\u8bbe\u7f6e\u540e\uff0cCanvas\u72b6\u6001\u5df2\u66f4\u65b0\u4e3aSET_COMPLETE");
                }
                return;
            }
            
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u7528\u6237\u6444\u50cf\u5934\u5f00\u542f\uff0c\u8bbe\u7f6e\u6b63\u5e38\u89c6\u9891\u753b\u5e03");
            
            // 强制刷新TextureView的Surface连接
            if (!fromSetSurface) {
                Logger.info("");
                channel.getRtcEngine().setupLocalVideo(null);
                
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f3a\u5236\u5237\u65b0TextureView\u7684Surface");
                
                // 强制TextureView重新布局并重绘
                textureView.requestLayout();
                textureView.invalidate();
                
                // 确保TextureView可见
                textureView.setVisibility(View.VISIBLE);
                textureView.setZ(10.0f);
            }
            
            // 检查TextureView是否准备就绪
            if (!textureView.isAvailable()) {
                Logger.warn(NPStringFog.decode(""));
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // 检查enable状态
                        if (!PrivateChatController.isEnabled(PrivateChatController.this)) {
                            Logger.warn(NPStringFog.decode(""));
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }
                        Logger.info(NPStringFog.decode(""));
                        // 移除监听器，避免重复调用
                        textureView.setSurfaceTextureListener(null);
                        PrivateChatController.finishSetup(PrivateChatController.this);
                        PrivateChatController.resetTexture(PrivateChatController.this, textureView, true);
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        // 不需要处理
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        // 不需要处理
                    }
                });
                return;
            }
            
            Logger.info(NPStringFog.decode(""));
            
            // 正常开启时设置正常的视频画布（渲染模式 1，镜像模式 0）
            VideoCanvas canvas = new VideoCanvas(
                    textureView,
                    1,
                    0
            );
            
            int ret = channel.getRtcEngine().setupLocalVideo(canvas);
            String failSuffix = NPStringFog.decode("");
            String okSuffix = NPStringFog.decode("");
            Logger.info(NPStringFog.decode("") + ret + (ret == 0 ? okSuffix : failSuffix) + NPStringFog.decode(""));
            
            // Canvas设置完成后立即启动预览
            int previewRet = channel.getRtcEngine().startPreview();
            Logger.info(NPStringFog.decode("") + previewRet + (previewRet == 0 ? okSuffix : failSuffix));
            
            // 更新Canvas状态为SET_COMPLETE，避免循环调用
            if (ret == 0) {
                Logger.info("");
                // Canvas设置完成后恢复副槽位视图透明度
                restoreSubSlotAlphaImmediately();
                state = CanvasState.SET_COMPLETE;
                canvasSetTime = System.currentTimeMillis();
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Canvas\u72b6\u6001\u5df2\u66f4\u65b0\u4e3aSET_COMPLETE\uff0c\u907f\u514d\u5faa\u73af\u8c03\u7528");
            }
            
            // 确保Canvas设置后TextureView保持可见
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);  // 强制完全不透明
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca Canvas\u8bbe\u7f6e\u5b8c\u6210 - setupLocalVideo: " + ret + 
                     ", startPreview: " + previewRet + NPStringFog.decode("") + visibilityName(textureView.getVisibility()) +
                     ", TextureView alpha: " + textureView.getAlpha());
            
            // 不调用checkAndEnsureCanvasSetup，避免循环
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udd27 \u5c0f\u7a97Canvas\u8bbe\u7f6e\u5b8c\u6210\uff0c\u4e0d\u8c03\u7528checkAndEnsureCanvasSetup\u907f\u514d\u5faa\u73af");
            
            // 设置TextureView的Z顺序，确保小窗在主画面之上
            textureView.setZ(10.0f);
            
            // 确保父容器本身也是可见的
            ViewParent parent = textureView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parent;
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                    container.setAlpha(1.0f);
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u7236\u5bb9\u5668\u5df2\u8bbe\u7f6e\u4e3a\u53ef\u89c1");
                }
            }
            
            // 状态为7时，恢复副槽位容器的透明度
            try {
                PlayerManager playerController = PlayerManager.getInstance();
                if (playerController != null && playerController.getState() == 7) {
                    PlayerLayoutContainer playerLayoutContainer = PlayerLayoutContainer.getCurrentInstance();
                    if (playerLayoutContainer != null) {
                        View rightContainer = playerLayoutContainer.getRightVideoContainer();
                        if (rightContainer != null && rightContainer.getVisibility() == View.VISIBLE) {
                            VideoViewManager videoViewManager = VideoViewManager.getInstance();
                            if (videoViewManager != null) {
                                VideoViewSlot rightSlot = videoViewManager.getRightSlot();
                                if (rightSlot != null && rightSlot.isActive()) {
                                    float currentAlpha = rightSlot.getContainer().getAlpha();
                                    
                                    // 只有当容器处于透明状态时才恢复
                                    if (currentAlpha < 1.0f) {
                                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 Surface\u51c6\u5907\u597d\u540e\u8bbe\u7f6eCanvas\uff0c\u6062\u590d\u526f\u69fd\u4f4d\u5bb9\u5668alpha: " + currentAlpha + NPStringFog.decode(""));
                                        rightSlot.setContainerAlpha(1.0f);
                                        rightSlot.show(); // 确保容器可见
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u5f3a\u5236\u8bbe\u7f6eTextureView\u53ef\u89c1\u6027: VISIBLE, alpha=1.0, Z=" + textureView.getZ() + 
                     (ret != 0 || previewRet != 0 ? NPStringFog.decode("") : okSuffix));
            
            Logger.info(NPStringFog.decode(""));
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }
    
}
