package com.example.flutter_player_kit_v2.layout;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;

import app.player.PlayMode;
import app.player.PlayerManager;

/**
 * 播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {
    
    // 【单例】供跨类直接访问当前容器实例
    public static PlayerLayoutContainer instance;
    
    public LayoutMode pendingMode = null;

    public boolean animating = false;
    public Runnable pendingAction = null;
    
    public int slotCount;
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    // 小窗口是否已显示（volatile避免同步开销）
    public volatile boolean smallWindowShown = false;
    
    // 头像视图
    public ImageView bigAvatar;
    public ImageView smallAvatar;

    public ImageView imageView;
    public String label;

    public Runnable layoutRunnable = null;
    public float lastFraction = -1.0F;
    public Runnable animationRunnable = null;
    public Runnable resetRunnable = null;
    public Runnable checkRunnable = null;
    public Runnable restoreRunnable = null;

    public final void createAvatarViews() {

        // 大窗头像
        bigAvatar = new ImageView(getContext());
        bigAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bigAvatar.setClickable(false);
        bigAvatar.setFocusable(false);
        bigAvatar.setVisibility(View.GONE); // 默认隐藏
        
        // 小窗头像
        smallAvatar = new ImageView(getContext());
        smallAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        smallAvatar.setClickable(false);
        smallAvatar.setFocusable(false);
        smallAvatar.setVisibility(View.GONE); // 默认隐藏
        

        // 应用样式
        applyAvatarStyle(bigAvatar, true);
        applyAvatarStyle(smallAvatar, false);

        // 添加到容器
        leftContainer.addView(bigAvatar);
        rightContainer.addView(smallAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    /**
     * 私聊模式状态检查：处于PRIVATE_CHAT且未在动画中时输出警告日志
     */
    public final void checkPrivateChatState() {
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !animating) {
            Logger.warn(NPStringFog.decode(""));
        }
    }

    /**
     * 设置本地视频是否在右侧
     *
     * @param localAtRight true：本地在右侧（大窗）；false：本地在左侧（小窗）
     */
    public void setVideoPositionRight(boolean localAtRight) {
        this.layoutDirty = localAtRight;

        Logger.info("" +
                (localAtRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    public final GradientDrawable createGradientBackground() {
        GradientDrawable gradient = new GradientDrawable();

        // 设置渐变颜色数组
        int[] colors = new int[]{
                0xCC5C73CC,  // 80% 透明度 + #5C73CC
                0xCC6B6BC9,  // 80% 透明度 + #6B6BC9
                0xCC8061CC   // 80% 透明度 + #8061CC
        };

        gradient.setColors(colors);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        return gradient;
    }

// ========== 布局状态 ==========

    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        SINGLE,       // 单窗
        PK_DUAL,      // 双窗(PK)
        PRIVATE_CHAT  // 私聊模式
    }

    public boolean layoutDirty = false;

    public double baseSize = 0.0;
    public double rightInset = 0.0;

// ========== 辅助方法 ==========

    public final void relayout() {
        layoutDualPanes();
    }

    public final void postLayoutSafe() {
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");

        postDelayed(() -> Logger.info(NPStringFog.decode("")), 50L);
    }

    /**
     * 日志辅助方法：输出左右容器的视图层级树
     * 仅用于调试
     */
    public final void dumpLayoutTree() {
        Logger.info(NPStringFog.decode(""));
        
        // 输出根容器信息
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + 
            getWidth() + "" + getHeight() + 
            "" + getY() +
            ", Visibility=" + getVisibility());
        
        // 输出左侧容器信息
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + 
            leftContainer.getWidth() + "" + leftContainer.getHeight() +
            "" + leftContainer.getX() + "" + leftContainer.getY() +
            ", Visibility=" + leftContainer.getVisibility());
        
        // 列出左侧容器内的所有子View
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "" + 
                child.getClass().getSimpleName() + 
                " " + child.getWidth() + "" + child.getHeight() +
                ", Visibility=" + child.getVisibility());
        }
        
        // 输出右侧容器信息
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + 
            rightContainer.getWidth() + "" + rightContainer.getHeight() +
            "" + rightContainer.getX() + "" + rightContainer.getY() +
            ", Visibility=" + rightContainer.getVisibility());
        
        // 列出右侧容器内的所有子View
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "" + 
                child.getClass().getSimpleName() + 
                " " + child.getWidth() + "" + child.getHeight() +
                ", Visibility=" + child.getVisibility());
        }
        
        Logger.info("PlayerLayoutContainer ===========================");
    }

    public void layoutViews(View[] views) {
        assignViewsToPkContainers(views, null);
    }

    /**
     * 显示私聊模式容器（右侧）
     * 添加边框并提高显示优先级
     *
     * @param usingFrontCamera 摄像头状态（影响边框样式）
     */
    public final void showPrivateChatContainer(boolean usingFrontCamera) {
        Logger.info(NPStringFog.decode(""));

        // 显示右侧容器
        rightContainer.setVisibility(VISIBLE);
        Logger.info(NPStringFog.decode(""));

        // 应用边框样式
        applyRoundedBorder(!usingFrontCamera, true);
        Logger.info(NPStringFog.decode(""));

        // 设置透明度为1
        rightContainer.setAlpha(1);
        Logger.info(NPStringFog.decode(""));

        // 将右侧容器置于最上层
        rightContainer.bringToFront();
        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " + (usingFrontCamera ? "" : "") + "");
        
        // 容器状态日志
        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info(NPStringFog.decode("") + rightContainer.getVisibility());
        Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("") + 
                rightContainer.getWidth() + "" + rightContainer.getHeight());

        Logger.info(NPStringFog.decode(""));
        VideoViewManager manager = VideoViewManager.getInstance();
        if (manager != null) {
            try {
                // 确保副槽位的容器添加到右侧容器
                VideoViewSlot subSlot = manager.normalizeSubSlot();
                if (subSlot != null) {
                    View container = subSlot.getContainer();
                    if (container != null) {
                        ViewParent parent = container.getParent();
                        if (parent == rightContainer) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.warn(NPStringFog.decode("") +
                                    (parent != null ? parent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            
                            // 从旧父容器移除
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(container);
                                Logger.info("");
                            }
                            
                            // 添加到右侧容器
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(container, params);
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + 
                        e.getMessage());
            }
            
            Logger.info(NPStringFog.decode(""));
            manager.debugPrivateChatLayout();
            
            // 确保私聊TextureView在rightContainer中可见
            Logger.info(NPStringFog.decode(""));
            try {
                View privateChatView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                if (privateChatView != null) {
                    // 强制设置为可见
                    privateChatView.setVisibility(View.VISIBLE);
                    privateChatView.setAlpha(1f);
                    privateChatView.setZ(10f);
                    Logger.info(NPStringFog.decode(""));
                    
                    if (privateChatView.getParent() instanceof ViewGroup) {
                        ViewGroup privateChatContainer = 
                            (ViewGroup) privateChatView.getParent();
                        
                        // 强制设置Container为可见
                        privateChatContainer.setVisibility(View.VISIBLE);
                        privateChatContainer.setAlpha(1f);
                        Logger.info(NPStringFog.decode(""));
                        
                        // 检查Container的父容器是否正确
                        ViewParent containerParent = privateChatContainer.getParent();
                        if (containerParent != rightContainer) {
                            Logger.warn(NPStringFog.decode("") + 
                                  (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                    
                            // 从旧父容器移除
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView((View) privateChatContainer);
                            }
                            
                            // 添加到rightContainer
                            FrameLayout.LayoutParams params = 
                                new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            rightContainer.addView((View) privateChatContainer, params);
                            Logger.info(NPStringFog.decode(""));
                        }
                    
                    }
                }
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + 
                      e.getMessage());
            }
        } else {
            Logger.error(NPStringFog.decode(""));
        }

        // 显示后检查：私聊模式（状态 7）下恢复副槽位和主槽位的可见性与 alpha
        try {
            Logger.info("");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(NPStringFog.decode(""));
            } else {
                int currentMode = playerManager.getPlayState();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + currentMode);
                if (currentMode != 7 || manager == null) {
                    Logger.debug(NPStringFog.decode(""));
                } else {
                    VideoViewSlot subSlot = manager.normalizeSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
                    if (subSlot == null || !subSlot.isVisible2() || rightContainer.getVisibility() != View.VISIBLE) {
                        Logger.warn(NPStringFog.decode("") + (subSlot != null ? "" : "null") +
                                ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible2() : "") +
                                ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        // 检查容器 alpha
                        float containerAlpha = rightContainer.getAlpha();
                        // 检查副槽位容器 alpha
                        float subSurfaceAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha + 
                                              NPStringFog.decode("") + subSurfaceAlpha);

                        // 小窗口容器显示后恢复副槽位alpha
                        if (subSurfaceAlpha < 1) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " + subSurfaceAlpha + "");
                            subSlot.setContainerAlpha(1);
                            subSlot.onFirstFrameReceived2();
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                        
                        // 同时检查主槽位（大窗）的容器 alpha 和 TextureView
                        try {
                            VideoViewSlot mainSlot = manager.getMainSlot();
                            if (mainSlot != null && mainSlot.hasFirstFrame2() && mainSlot.isVisible2()) {
                                float mainSurfaceAlpha = mainSlot.getContainer().getAlpha();
                                View mainTextureView = mainSlot.ensureAndGetTextureView();
                                if (mainTextureView != null) {
                                    int mainVisibility = mainTextureView.getVisibility();
                                    float mainAlpha = mainTextureView.getAlpha();
                                    Logger.info("" + mainSurfaceAlpha + NPStringFog.decode("") + mainVisibility + ", TextureView alpha=" + mainAlpha);
                                    
                                    String suffix = NPStringFog.decode("");
                                    boolean needRecover = false;
                                    if (mainSurfaceAlpha < 1) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" + mainSurfaceAlpha + suffix);
                                        mainSlot.setContainerAlpha(1);
                                        needRecover = true;
                                    }
                                    if (mainVisibility != View.VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        mainTextureView.setVisibility(View.VISIBLE);
                                        needRecover = true;
                                    }
                                    if (mainAlpha < 1) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" + mainAlpha + suffix);
                                        mainTextureView.setAlpha(1f);
                                        needRecover = true;
                                    }
                                    if (needRecover) {
                                        // 触发重新布局，确保主槽位正确显示
                                        mainTextureView.requestLayout();
                                        mainTextureView.invalidate();
                                        Logger.info(NPStringFog.decode(""));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode("") + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        smallWindowShown = true; // 标记已显示
        Logger.info(NPStringFog.decode(""));
        rightContainer.postDelayed(() -> resetPlayerViews(manager), 200L);
    }

}
