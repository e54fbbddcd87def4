package com.example.flutter_player_kit_v2.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import logging.Logger;

import obfuse.NPStringFog;
import chat.ChannelManager;
import app.player.PrivateChatController;

/**
 * 播放器布局容器
 * 管理三种布局模式：单窗口、PK双窗口、连麦
 */
public class PlayerLayoutContainer extends FrameLayout {
    
    // 布局模式
    public enum LayoutMode {
        SINGLE,        // 单窗口模式
        PK_DUAL,       // PK双窗口模式  
        PRIVATE_CHAT          // 连麦模式
    }
    
    // 当前模式
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public double pkTop = 0;
    public double pkHeight = 0;
    public boolean pkActive = false;

    public String label;
    public int slotCount;
    
    public double baseSize = 0;
    public double pendingHeight = 0;                   // 待处理的尺寸，用于异步应用
    public volatile boolean smallWindowShown = false;  // 小窗口显示状态
    public volatile boolean privateChatActive = false;   // 连麦模式激活标志
    
    public float animationFraction = 0.0f;

    // 待处理的模式及其锁定状态
    public LayoutMode pendingMode = null;
    public boolean layoutLocked = false;
    
    // UI组件
    public FrameLayout leftContainer;   // 左侧/主容器
    public FrameLayout rightContainer;  // 右侧/副窗容器
    
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean customPosition = false;
    public Runnable hideRunnable = null;
    
    public final void applyModeImmediately(LayoutMode mode) {
        int width = getWidth();
        int height = getHeight();
        
        // PK模式下使用真实屏幕尺寸的短边作为容器宽度
        if (mode == LayoutMode.PK_DUAL) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                
                int realWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
                
                // 如果获取到的真实尺寸与测量值不一致，使用真实值
                if (width != realWidth && width > 0) {
                    Logger.warn( "PlayerLayoutContainer [applyModeImmediately] getWidth()=" + width
                            + NPStringFog.decode("") + realWidth
                            + NPStringFog.decode(""));
                    width = realWidth;
                } else if (width == 0) {
                    width = realWidth;
                }
            } catch (Exception e) {
                Logger.warn( NPStringFog.decode("") + e.getMessage());
            }
        }
        
        Logger.info("PlayerLayoutContainer applyModeImmediately - Container size: " + width + "" + height + "px, mode: " + mode);
        
        Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] mode=" + mode + 
                 ", containerSize=" + width + "" + height + 
                 ", hasCustomPKParams=" + pkActive);
        
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") +
                    leftContainer.getWidth() + "" + leftContainer.getHeight() +
                    "" + leftContainer.getX() + "" + leftContainer.getY() +
                    ", translationX=" + leftContainer.getTranslationX() + 
                    ", translationY=" + leftContainer.getTranslationY());
        }
        
        if (mode == LayoutMode.PK_DUAL) {
            // 立即设置模式为PK_DUAL，确保动画过程中模式正确
            if (currentMode != LayoutMode.PK_DUAL) {
                Logger.info("" + currentMode + NPStringFog.decode(""));
                Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + currentMode + NPStringFog.decode(""));
                currentMode = LayoutMode.PK_DUAL;
            }
            
            // 清理待处理任务，立即设置目标布局状态
            cancelPendingTasks();
            
            Logger.info("");
            Logger.info(NPStringFog.decode("") + width + "" + height + "");
            Logger.info(NPStringFog.decode("") + pkActive);
            if (pkActive) {
                Logger.info(NPStringFog.decode("") + pkTop + "");
                Logger.info(NPStringFog.decode("") + pkHeight + "");
                Logger.info(NPStringFog.decode("") + getContext().getResources().getDisplayMetrics().density);
            }
            
            int targetTop = pkActive ? dpToPx(pkTop) : 0;
            int targetHeight = pkActive ? dpToPx(pkHeight) : height;
            int halfWidth = width / 2;
            
            Logger.info(NPStringFog.decode("") + targetTop + "px, height: " + targetHeight + "");
            Logger.info(NPStringFog.decode("") + halfWidth + "");
            
            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: switchToMode called" + halfWidth + "" + targetHeight + "px, Target top: " + targetTop + "");
            
            // 左侧容器
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(halfWidth, targetHeight);
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            leftContainer.setVisibility(VISIBLE);
            leftContainer.setAlpha(1.0f); // 确保透明度正确
            
            // 右侧容器：与左侧使用相同的尺寸和顶部位置
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(halfWidth, targetHeight);
            rightContainer.setLayoutParams(rightParams);
            rightContainer.setX(halfWidth);
            rightContainer.setY(targetTop);  //  与左侧完全一致
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1.0f); // 确保透明度正确
            
            currentMode = LayoutMode.PK_DUAL;
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [Android\u4fee\u590d] \u5f3a\u5236\u8bbe\u7f6e\u5f53\u524d\u6a21\u5f0f\u4e3a PK_DUAL");

            // 立即强制重新布局
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            
            Logger.info("PlayerLayoutContainer PK_DUAL applied - Left: switchToMode called" + halfWidth + "" + targetHeight + 
                  "" + targetTop + "), Right: " + halfWidth + "" + targetHeight + 
                  "" + halfWidth + ", " + targetTop + ")");
            
            // 下一帧调整容器内部尺寸
            post(() -> {
                applyContainerSize(halfWidth, targetHeight);
            });
            
        } else if (mode == LayoutMode.PRIVATE_CHAT) {
            Logger.info(NPStringFog.decode(""));
            updateLayout();
            
        } else {
            // 使用 LayoutParams 重置布局，确保宽高正确
            Logger.info("");
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [SINGLE\u6a21\u5f0f\u4fee\u590d] \u4fee\u590d\u524d - X:" + leftContainer.getX() + "" + leftContainer.getY() + 
                  "" + leftContainer.getWidth() + "" + leftContainer.getHeight());
            
            FrameLayout.LayoutParams params = 
                (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.gravity = Gravity.START | Gravity.TOP;
            leftContainer.setLayoutParams(params);
            
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0.0f);
            leftContainer.setTranslationY(0.0f);
            leftContainer.requestLayout();  //  强制重新布局
            
            rightContainer.setVisibility(GONE);
            
            // 在下一帧重置单窗口布局
            this.hideRunnable = () -> resetSingleLayout();
            this.post(this.hideRunnable);
        }
        
        Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + currentMode + "" + mode + NPStringFog.decode(""));
        currentMode = mode;
        
        // 通知布局模式已变化
        notifyLayoutModeChanged(mode);
    }
    
    public final void applyPendingSize() {
        if (!smallWindowShown && privateChatActive && baseSize > 0 && pendingHeight > 0) {
            Logger.warn( NPStringFog.decode(""));
            showSmallWindowFallback();
        }
    }
    
    public final void applyPkLayoutParams() {
        if (!pkActive) {
            Logger.warn( "PlayerLayoutContainer No custom PK params to apply");
            return;
        }
        
        Logger.info("PlayerLayoutContainer Applying PK layout params - top: " + pkTop + ", height: " + pkHeight);
        
        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5f53\u524dY\u4f4d\u7f6e: " + leftContainer.getY() + NPStringFog.decode("") + pkTop + NPStringFog.decode("") + currentMode);
        
        Logger.info("");
        
        // 宽度为0时使用屏幕宽度
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            Logger.warn( NPStringFog.decode("") + width + "");
        }
        int halfWidth = width / 2;
        int heightPx = dpToPx(pkHeight);
        int topPx = dpToPx(pkTop);
        
        // 应用到两个容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = halfWidth;
        leftParams.height = heightPx;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = halfWidth;
        rightParams.height = heightPx;
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(halfWidth);
        rightContainer.setY(topPx);
    }

    public final void onAvatarInitialized() {
        ensureTextureViewOnTop();

        Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5df2\u786e\u4fddTextureView\u5c42\u7ea7\u5728\u5934\u50cf\u4e4b\u4e0a");

        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5934\u50cf\u521d\u59cb\u5316\u5b8c\u6210\uff0c\u6839\u636e\u6444\u50cf\u5934\u72b6\u6001\u91cd\u65b0\u5e94\u7528\u89c6\u9891\u72b6\u6001");
        if (currentMode == LayoutMode.PRIVATE_CHAT) {
            // 读取连麦控制器的真实状态，缺省为可见
            boolean localVisible = true;
            boolean remoteVisible;
            
            PrivateChatController plkController = PrivateChatController.getInstance();
            if (plkController != null) {
                ChannelManager session = plkController.getCameraSession();
                if (session != null) {
                    localVisible = session.isPublishAudio();
                }
                remoteVisible = plkController.isVideoEnabled();
            } else {
                remoteVisible = true;
            }
            
            setVideoVisible(localVisible, remoteVisible);
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u79c1\u804a\u6a21\u5f0f\uff1a\u6839\u636e\u5b9e\u9645\u72b6\u6001\u5e94\u7528\u89c6\u9891\u53ef\u89c1\u6027 - \u672c\u5730:" + localVisible + NPStringFog.decode("") + remoteVisible);
        }
    }

    /**
     * 手动应用待处理的模式
     */
    public void applyPendingMode() {
        if (this.pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u624b\u52a8\u5e94\u7528\u5f85\u5904\u7406\u7684\u6a21\u5f0f: " + this.pendingMode);
            
            // 保存当前模式和锁定状态
            LayoutMode modeToApply = this.pendingMode;
            boolean lockToApply = this.layoutLocked;
            
            // 清除待处理状态
            this.pendingMode = null;
            this.layoutLocked = false;
            
            switchToMode(modeToApply, lockToApply);
            
        } else if (this.pendingMode != null) {
             Logger.warn( NPStringFog.decode("") + this.pendingMode + ", height: " + getHeight());
        } else {
             Logger.debug( NPStringFog.decode(""));
        }
    }
    
    public final void updateVisibility(boolean localVisible, boolean remoteVisible) {
        setVideoVisible(localVisible, remoteVisible);
    }
}
