package com.example.flutter_player_kit_v2.layout;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.player.PrivateChatController;
import logging.Logger;
import obfuse.NPStringFog;

/**
 * 布局容器 - 统一管理三种显示模式
 * SINGLE: 单人模式
 * PK_DUAL: PK模式
 * PRIVATE_CHAT: 私聊模式（含小窗）
 */
public class PlayerLayoutContainer extends FrameLayout {
    // === 状态管理 ===
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean animating3 = false;
    public boolean pkActive = false;
    public boolean animating = false;
    public long lastActionTime = 0L;

    // === 私聊状态管理 ===
    public volatile boolean smallWindowShown = false;
    public volatile boolean privateChatActive = false; // 私聊是否活跃
    public int retryCount = 0;
    public volatile boolean remoteActive = false; // 远端是否已连接
    public volatile boolean exitLocked = false;
    public long lastUpdateTime = 0L;


    // === 增强监听机制 ===
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable monitorTask = null;
    public volatile boolean isPaused = false; // 防重入标志
    public long lastSwitchStart = 0L;
    public float animationFraction = 0.0F;
    public LayoutMode pendingMode = null;
    public boolean layoutLocked = false;
    public Runnable delayedShowTask = null;
    public Runnable hideRunnable = null;

    // === 三布局系统布局模式 ===
    public enum LayoutMode {
        SINGLE,        // 单人模式
        PK_DUAL,       // PK模式
        PRIVATE_CHAT   // 私聊模式
    }

    // === View层级 ===
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public int slotCount;
    public double baseSize = 0.0;
    public double pendingHeight = 0.0;


    // === 容器尺寸和位置管理 ===
    public final void applyContainerSize(int leftWidth, int leftHeight) {
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();

        // 同时处理左右容器的尺寸设置
        boolean sizeChanged = false;

        // 设置左容器尺寸
        if (leftParams.width != leftWidth || leftParams.height != leftHeight) {
            Logger.warn("" + leftParams.width + "" + leftParams.height + "" + leftWidth + "" + leftHeight);
            leftParams.width = leftWidth;
            leftParams.height = leftHeight;
            leftContainer.setLayoutParams(leftParams);
            sizeChanged = true;
        }

        // 设置右容器尺寸（与左容器相同）
        if (rightParams.width != leftWidth || rightParams.height != leftHeight) {
            Logger.warn("" + rightParams.width + "" + rightParams.height + "" + leftWidth + "" + leftHeight);
            rightParams.width = leftWidth;
            rightParams.height = leftHeight;
            rightContainer.setLayoutParams(rightParams);
            sizeChanged = true;
        }

        // 如果尺寸发生变化，触发重新布局
        if (sizeChanged) {
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-LAYOUT: 🔧 容器尺寸已修复并触发重新布局");
        }

        // 验证布局应用后的实际位置
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info(NPStringFog.decode("") +
                (int)leftContainer.getX() + "" + (int)leftContainer.getY() +
                " " + leftContainer.getWidth() + "" + leftContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") +
                (int)rightContainer.getX() + "" + (int)rightContainer.getY() +
                " " + rightContainer.getWidth() + "" + rightContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") +
                leftContainer.getVisibility());
        Logger.info(NPStringFog.decode("") +
                rightContainer.getVisibility());
    }

    // === 视频视图管理 ===
    public final void showVideoViews(ViewGroup container) {
        String containerName = container == leftContainer ? "" : "";
        Logger.info("" + containerName +"容器中的视频视图");
        
        // 遍历容器中的所有子视图，找到视频视图
        int videoViewCount = 0;
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                String className = child.getClass().getSimpleName();
                
                // 识别视频视图（包括RTMP播放视图）
                if (className.contains("TextureView") || className.contains("SurfaceView") || 
                    className.contains("VideoView") || className.contains("RenderView")) {
                    
                    // 排除RTMP播放视图
                    boolean isRtmpPlayer = className.contains("TXCloud") || className.contains("CloudVideo");
                    if (isRtmpPlayer) {
                        Logger.debug("PlayerLayoutContainer 🔧 跳过RTMP播放视图: " + className + NPStringFog.decode(""));
                        continue;
                    }
                    
                    // 检查当前可见性状态
                    boolean wasVisible = child.getVisibility() == View.VISIBLE;
                    float wasAlpha = child.getAlpha();

                    Logger.info("" +
                        className + NPStringFog.decode("") + wasVisible + NPStringFog.decode("") + wasAlpha + "");
                    
                    // 设置视频视图为可见状态
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1.0f);
                    child.bringToFront();
                    child.setZ(10.0f); // 设置更高的Z轴层级
                    Logger.info("PlayerLayoutContainer 🔧 视频画面层级设置: Z=10.0, alpha=1.0");

                    videoViewCount++;
                } else if (child instanceof ViewGroup) {
                    // 递归查找子容器中的视频视图
                    showVideoViews((ViewGroup) child);
                }
            }
            
            Logger.info("PlayerLayoutContainer 🔥📺 " + containerName + "容器显示完成 - 共显示了" + videoViewCount + "");
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    // === 单人模式静态布局修复 ===
    public final void resetSingleLayout() {
        // 仅在当前仍为SINGLE模式时执行验证
        if (currentMode != LayoutMode.SINGLE) {
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + currentMode);
            hideRunnable = null;
            return;
        }
        
        float x = leftContainer.getX();
        float y = leftContainer.getY();
        Logger.info("PlayerLayoutContainer 🔥 [SINGLE模式修复] 修复后 - X:" + x + "" + y + "" + leftContainer.getWidth() + "" + leftContainer.getHeight());
        
        // 检查是否存在偏移问题
        boolean needsFix = (x != 0 || y != 0);
        if (needsFix) {
            Logger.warn("");
            
            // 移除所有可能导致偏移的属性
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            
            // 强制视图树刷新
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }
        
        hideRunnable = null;
    }

    public final void startPrivateChatMonitor() {
        if (isPaused) {
            Logger.info(NPStringFog.decode(""));
            return;
        }
        isPaused = true;

        Logger.info(NPStringFog.decode(""));

        monitorTask = new Runnable() {
            @Override
            public void run() {
                if (PlayerLayoutContainer.isLayoutLocked(PlayerLayoutContainer.this)
                        && PlayerLayoutContainer.isRemoteReady(PlayerLayoutContainer.this)) {
                    // 持续刷新私聊布局
                    PlayerLayoutContainer.refreshPrivateChatLayout(PlayerLayoutContainer.this);

                    // 如果仍在私聊模式，继续监听
                    if (PlayerLayoutContainer.isLayoutLocked(PlayerLayoutContainer.this)) {
                        PlayerLayoutContainer.getMainHandler(PlayerLayoutContainer.this).postDelayed(this, 500L);
                    }
                } else {
                    // 状态已变化，停止监听
                    Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
                }
            }
        };

        // 500ms后开始第一次检查
        mainHandler.postDelayed(monitorTask, 500L);

        // 3秒后更新布局状态
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlayerLayoutContainer.isLayoutLocked(PlayerLayoutContainer.this)) {
                    Logger.info(NPStringFog.decode(""));
                    PlayerLayoutContainer.updateLayoutState(PlayerLayoutContainer.this);
                    Logger.info(NPStringFog.decode(""));
                }
            }
        }, 3000L);
    }

    public final void applyLayoutWhenMeasured() {
        int width = getWidth();
        int height = getHeight();

        if (width > 0 && height > 0) {
            Logger.info(NPStringFog.decode("") + width + "" + height + "");
            updateLayout();
        } else {
            Logger.error(NPStringFog.decode(""));
            updateRightPanelLayout();
        }

        // 清理延迟任务
        delayedShowTask = null;
    }

    public final void stopPrivateChatMonitor() {
        if (isPaused) {
            isPaused = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            if (monitorTask != null) {
                mainHandler.removeCallbacks(monitorTask);
                monitorTask = null;
            }
        }
    }

    public final void showWindowAfterLayout(PrivateChatController chat) {
        if (chat.isPrivateChatActive() && !smallWindowShown) {
            Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");

            chat.setCameraEnabled(false);

            applyVideoLayout();
        } else {
            Logger.debug(NPStringFog.decode(""));
        }
    }

    public final void applyPendingAnimation() {
        if (!smallWindowShown && privateChatActive && baseSize > 0.0 && pendingHeight > 0.0) {
            showSmallWindowFallback();
        }
    }

    /**
     * 根据模式切换布局
     */
    public void switchToMode(LayoutMode targetMode, boolean animated) {
        Logger.info("PlayerLayoutContainer switchToMode called - target: " + targetMode + ", animate: " + animated + ", current: " + currentMode);

        // 容器状态日志
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") + targetMode + ", animate=" + animated +
                        ", leftContainer: size=" + leftContainer.getWidth() + "" + leftContainer.getHeight() +
                        "" + leftContainer.getX() + "" + leftContainer.getY() +
                        ", layoutParams=" + leftContainer.getLayoutParams().width + "" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info(NPStringFog.decode("") + rightContainer.getWidth() + "" + rightContainer.getHeight() +
                        ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }

        if (targetMode == LayoutMode.PRIVATE_CHAT && !animating) {
            Logger.warn(NPStringFog.decode(""));
            // 缓存切换意图，延迟后再检查
            pendingMode = LayoutMode.PRIVATE_CHAT;
            layoutLocked = animated;
            postDelayed(() -> checkPrivateChatState(), 1000L);
            return;
        }

        // 🔧 生命周期保护：防止私聊模式被意外清理
        if (currentMode == LayoutMode.PRIVATE_CHAT && remoteActive && targetMode != LayoutMode.PRIVATE_CHAT) {
            // 检查是否有强制退出标志
            if (!exitLocked) {
                long elapsed = System.currentTimeMillis() - lastUpdateTime;
                if (elapsed < 5000L) {  // 5秒内保护
                    Logger.warn(NPStringFog.decode("")
                            + elapsed + "");
                    return;
                } else {
                    Logger.warn(NPStringFog.decode("") + targetMode + NPStringFog.decode("") + elapsed + "");
                }
            }
        }

        // 防止无效切换
        if (currentMode == targetMode) {
            Logger.debug("PlayerLayoutContainer Already in target mode: " + targetMode);

            // SINGLE模式下检查左容器是否异常
            if (targetMode == LayoutMode.SINGLE) {
                int leftWidth = leftContainer.getWidth();
                float x = leftContainer.getX();
                float y = leftContainer.getY();
                int totalWidth = getWidth();

                // 检查是否需要重新应用SINGLE模式布局
                boolean needReapply = (leftWidth > 0 && leftWidth < totalWidth * 0.9) || x > 10 || y > 10;

                if (needReapply) {
                    long timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchStart;

                    // 800ms内认为可能是房间切换
                    boolean isRoomSwitching = timeSinceLastSwitch < 800L;

                    if (isRoomSwitching) {
                        Logger.info("" + timeSinceLastSwitch + "");
                        Logger.info("PlayerLayoutContainer 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                        Logger.info("PlayerLayoutContainer 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                        return;
                    }

                    Logger.warn(NPStringFog.decode(""));
                    Logger.warn(NPStringFog.decode("") + leftWidth + "" +
                                leftContainer.getHeight() + "" + x + "" +
                                y + NPStringFog.decode("") + totalWidth);
                    Logger.warn("PlayerLayoutContainer 🔥 强制重新应用SINGLE布局");
                    // 重新应用全屏布局
                    restoreFullscreenLayout();

                    // 通知布局模式变化
                    notifyLayoutModeChanged(LayoutMode.SINGLE);
                } else {
                    Logger.debug(NPStringFog.decode(""));
                }
            }
            return;
        }

        // 记录切换尝试
        lastSwitchStart = System.currentTimeMillis();

        // 取消进行中的动画
        if (animating3) {
            Logger.warn("PlayerLayoutContainer Animation in progress, canceling...");
            cancelAnimation();
        }

        // 检查布局是否就绪
        if (getHeight() == 0) {
            Logger.warn("PlayerLayoutContainer Container height is 0, setting pending mode: " + targetMode);
            pendingMode = targetMode;
            layoutLocked = animated;
            return;
        }

        // 应用切换
        if (animated) {
            setLayoutMode(targetMode);
        } else {
            applyModeImmediately(targetMode);
        }
    }

}
