package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.player.PrivateChatController;
import logging.Logger;
import java.util.Map;

import obfuse.NPStringFog;

public class PlayerLayoutContainer extends FrameLayout {

    private static final String TAG = "PlayerLayoutContainer";

    public enum LayoutMode {
        SINGLE,         // 单显示模式
        PK_DUAL,        // PK双显示模式
        PRIVATE_CHAT    // 私聊小窗模式
    }

    public LayoutMode mCurrentMode = LayoutMode.SINGLE;
    public double baseSize = 0;
    public double pendingHeight = 0;
    public double marginTop = 0;
    public double rightInset = 0;
    public long lastModeSwitchTime = 0;
    public boolean isAnimating = false;
    public volatile boolean isSmallWindowShown = false;
    public volatile boolean isSmallWindowAllowedToShow = false;
    public volatile boolean isRemoteVideoCanvasReady = false;
    public float dimFactor = 0f;
    public boolean isCustom = false;
    public Runnable pendingLayoutRunnable = null;
    public Runnable hideSmallWindowRunnable = null;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView bigCover;
    public TextView bigName;
    public ImageView avatarImage;
    public TextView rightNameText;
    public String currentTag;
    public int currentState;
    public AnimatorSet animatorSet;

    public void updateSideAvatar(Map<String, Object> params) {
        try {
            String position = (String) params.get("position");
            String avatarUrl = (String) params.get("avatarUrl");
            String name = (String) params.get("name");
            boolean showAvatar = (Boolean) params.getOrDefault("showAvatar", false);
            
            Logger.info(TAG + " 🎭 更新" + position + "" + avatarUrl + NPStringFog.decode("") + showAvatar);
            
            // 根据位置选择对应的头像和文字控件
            ImageView targetAvatar = "left".equals(position) ? bigCover : avatarImage;
            TextView targetTextView = "left".equals(position) ? bigName : rightNameText;
            boolean isSmallWindow = "right".equals(position);
            
            if (targetAvatar == null || targetTextView == null) {
                Logger.warn(TAG + " " + position + "");
                return;
            }
            
            if (showAvatar && avatarUrl != null && !avatarUrl.isEmpty()) {
                // 加载头像（使用现有的loadAvatar逻辑）
                loadAvatar(targetAvatar, avatarUrl, name, "left".equals(position));
                targetAvatar.setVisibility(VISIBLE);
                
                // 按窗口类型应用头像样式
                applyAvatarStyle2(targetAvatar, isSmallWindow);
                
                // 设置文字
                if (name != null && !name.isEmpty()) {
                    targetTextView.setText(name);
                    
                    // 根据窗口类型设置不同的字体大小
                    if (isSmallWindow) {
                        // 小窗口使用小字体
                        targetTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                        Logger.info(TAG + " 🔤 小窗口：设置文字内容 - " + name);
                    } else {
                        // 大窗口使用大字体
                        targetTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                        Logger.info(TAG + " 🔤 大窗口：设置文字内容 - " + name);
                    }
                }
                
                Logger.info(TAG + " ✅ " + position + "侧头像显示完成: " + avatarUrl);
            } else {
                // 隐藏头像和文字
                targetAvatar.setVisibility(GONE);
                targetTextView.setVisibility(GONE);
                Logger.info(TAG + " ❌ " + position + "侧头像和文字已隐藏");
            }
            
        } catch (Exception e) {
            Logger.error(TAG + " 🎭 更新头像失败: " + e.getMessage());
        }
    }

    public final void checkSmallWindowDowngrade() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown=" + isSmallWindowShown
                + ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow
                + ", isRemoteVideoCanvasReady=" + isRemoteVideoCanvasReady
                + ", privateChatSmallW=" + baseSize
                + ", privateChatSmallH=" + pendingHeight);
        
        if (!isSmallWindowShown && isSmallWindowAllowedToShow && 
            baseSize > 0 && pendingHeight > 0) {
            Logger.warn(NPStringFog.decode(""));
            showSmallWindowFallback();
        } else {
            Logger.warn(NPStringFog.decode("") + isSmallWindowShown + 
                ", isSmallWindowAllowedToShow=" + isSmallWindowAllowedToShow + 
                ", privateChatSmallW=" + baseSize + 
                ", privateChatSmallH=" + pendingHeight);
        }
    }

    public void restoreFullscreenLayout() {
        // 取消可能存在的延迟隐藏小窗口任务
        if (hideSmallWindowRunnable != null) {
            removeCallbacks(hideSmallWindowRunnable);
            Logger.info("");
            hideSmallWindowRunnable = null;
        }
        
        Logger.info(NPStringFog.decode("") + mCurrentMode);
        
        // 检查当前状态
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") + 
                leftContainer.getWidth() + "" + leftContainer.getHeight() + 
                "" + leftContainer.getX() + "" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "" + leftContainer.getLayoutParams().height);
        }

        long currentTime = System.currentTimeMillis();
        long timeSinceLastSwitch = currentTime - lastModeSwitchTime;

        // 动画进行中且距上次切换不足800ms时跳过
        if (timeSinceLastSwitch < 800 && isAnimating) {
            Logger.debug("" + timeSinceLastSwitch + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info("");

        // 同步mCurrentMode为SINGLE
        if (mCurrentMode != LayoutMode.SINGLE) {
            Logger.info("PlayerLayoutContainer 🔥 模式状态同步更新: " + mCurrentMode + " -> SINGLE");
            mCurrentMode = LayoutMode.SINGLE;
        }

        // 记录切换前的状态
        float prevX = leftContainer.getX();
        float prevY = leftContainer.getY();
        int prevWidth = leftContainer.getWidth();
        int prevHeight = leftContainer.getHeight();
        Logger.info("PlayerLayoutContainer 🔥 全屏恢复前状态: " + prevWidth + "" + prevHeight + 
            "" + prevX + "," + prevY + ")");

        // leftContainer铺满整个容器
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        leftContainer.setLayoutParams(params);
        leftContainer.requestLayout();
        
        // 布局完成后再根据切换前的尺寸同步
        pendingLayoutRunnable = new FullscreenRelayoutTask(this, prevWidth, prevHeight);
        leftContainer.post(pendingLayoutRunnable);

        // 立即隐藏小窗口
        rightContainer.setVisibility(GONE);
        rightContainer.setX(0);
        rightContainer.setY(0);

        // 强制整个容器重新布局并重绘
        requestLayout();
        invalidate();
        
        Logger.info("PlayerLayoutContainer 🔥 全屏布局更新完成");
    }

    public final void refreshLayout() {
        applyVideoLayout();
    }

    public void updateLayoutForPk(Double top, Double height, Double width) {
        Logger.info("PlayerLayoutContainer 🔥 更新布局为PK模式 - top: " + top + 
                 ", height: " + height + ", width: " + width);
        
        // 记录进入PK模式时的详细状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForPK] top=" + top + ", height=" + height + ", width=" + width
                + ", currentMode=" + mCurrentMode);
        
        // 同步mCurrentMode为PK_DUAL
        if (mCurrentMode != LayoutMode.PK_DUAL) {
            Logger.info("" + mCurrentMode + " → PK_DUAL");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + 
                mCurrentMode + NPStringFog.decode(""));
            mCurrentMode = LayoutMode.PK_DUAL;
        }
        
        // 取消待执行的任务
        cancelPendingTasks();
        
        // 转换px参数
        int topPx = dpToPx(top != null ? top : 200);
        int heightPx = dpToPx(height != null ? height : 300);
        
        // 使用真实屏幕尺寸计算PK左侧宽度
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager) 
                getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } catch (Exception e) {
            // 降级方案：使用getResources().getDisplayMetrics()
            metrics = getResources().getDisplayMetrics();
        }
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        Logger.info("PlayerLayoutContainer [updateLayoutForPK] realMetrics: " + metrics.widthPixels + "" + metrics.heightPixels + ", screenWidth=" + screenWidth);
        
        // 检查容器宽度是否与屏幕宽度一致，不一致时仅记录日志
        int containerWidth = getWidth();
        if (containerWidth != screenWidth) {
            if (containerWidth > 0 && containerWidth <= screenWidth) {
                // 容器宽度小于屏幕宽度
                Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + NPStringFog.decode("") + screenWidth + "");
            } else if (containerWidth > screenWidth) {
                // 容器宽度超过屏幕宽度
                Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + NPStringFog.decode("") + screenWidth + "");
            } else {
                // 容器宽度尚未就绪
                Logger.warn(NPStringFog.decode("") + screenWidth + "");
            }
        }
        
        // PK模式：未指定宽度时左右各一半，使用screenWidth而不是getWidth()
        int finalLeftWidth = width != null ? dpToPx(width) : screenWidth / 2;
        int finalHeight = heightPx;
        
        // 使用setX/setY进行位移
        leftContainer.getLayoutParams().width = finalLeftWidth;
        leftContainer.getLayoutParams().height = finalHeight;
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        leftContainer.requestLayout(); // 强制应用布局修改
        
        Logger.info("" + finalLeftWidth + "" + finalHeight + "" + topPx + ")");
        
        // Left容器设置
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        leftParams.width = finalLeftWidth;
        leftParams.height = finalHeight;
        leftParams.topMargin = 0;
        leftParams.leftMargin = 0;
        leftParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START; // 明确设置gravity
        leftContainer.setLayoutParams(leftParams);
        
        // 使用setX/setY进行位移
        leftContainer.setX(0);      // 左侧
        leftContainer.setY(topPx);   // 指定顶部位置
        
        // Right容器设置，与Left同宽同高
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightContainer.getLayoutParams();
        rightParams.width = finalLeftWidth;
        rightParams.height = finalHeight;
        rightParams.topMargin = 0;
        rightParams.rightMargin = 0;
        rightParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START; // 明确设置gravity
        rightContainer.setLayoutParams(rightParams);
        
        // Right容器也使用setX/setY，从x=leftWidth开始
        rightContainer.setX(finalLeftWidth);
        rightContainer.setY(topPx);
        rightContainer.setVisibility(VISIBLE);
        
        Logger.info("" +
                topPx + ") " + finalLeftWidth + "" + finalHeight + NPStringFog.decode("") +
                finalLeftWidth + "," + topPx + ") " + finalLeftWidth + "" + finalHeight);
    }

    public final void applyPrivateChatLayout() {
        // 仅在小窗口尚未显示、允许显示且尺寸有效时显示小窗口
        if (!isSmallWindowShown && isSmallWindowAllowedToShow &&
            baseSize > 0 && pendingHeight > 0) {
            Logger.warn(NPStringFog.decode(""));

            PrivateChatController controller = PrivateChatController.getInstance();
            if (controller != null && controller.isPrivateChatActive()) {
                controller.setCameraEnabled(false);
            }

            // rightContainer是小窗口的容器
            if (rightContainer != null) {
                int w = getWidth();
                if (w > 0) {
                    // 小窗宽度和高度
                    int smallW = (int) baseSize;
                    int smallH = (int) pendingHeight;

                    // 按右边距和上边距计算位置
                    int left = (int) (w - baseSize - rightInset);
                    int top = (int) marginTop;

                    // 使用FrameLayout.LayoutParams来设置rightContainer的位置
                    android.view.ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                    if (!(params instanceof FrameLayout.LayoutParams)) {
                        params = new FrameLayout.LayoutParams(smallW, smallH);
                    }
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                    
                    Logger.info(NPStringFog.decode("") + left + ", topMargin=" + top);
                    
                    frameParams.width = smallW;
                    frameParams.height = smallH;
                    frameParams.leftMargin = left;  // 使用计算出的left值
                    frameParams.topMargin = top;    // 使用计算出的top值
                    frameParams.rightMargin = 0;
                    frameParams.bottomMargin = 0;
                    
                    // 以左上角为基准，由边距控制位置
                    frameParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    
                    // 重置之前可能应用的平移偏移
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);
                    
                    rightContainer.setLayoutParams(frameParams);
                    
                    // 强制重新布局
                    rightContainer.requestLayout();
                }
            }

            rightContainer.post(this::refreshLayout);
            return;
        }

        Logger.debug(NPStringFog.decode(""));
    }
}
