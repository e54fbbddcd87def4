package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import app.video.VideoViewManager;

import obfuse.NPStringFog;

/**
 * Custom container for player and PK interface
 * Three scenarios:
 * 1. Single player (full screen)
 * 2. PK state (left half screen for player, right half for PK)
 * 3. Private call state (small window)
 */
public class PlayerLayoutContainer extends FrameLayout {

    // Layout scenarios
    public enum LayoutMode {
        SINGLE, // 0: Single player full screen
        PK_DUAL, // 1: PK dual player
        PRIVATE_CHAT // 2: Private call state
    }

    // Current layout mode
    public LayoutMode currentMode = LayoutMode.SINGLE;

    // Player container (left side)
    public FrameLayout leftContainer;

    // PK container (right side)
    public FrameLayout rightContainer;

    // Cover views of the left and right containers
    public ImageView bigCover;
    public ImageView avatarImage;

    // Avatar views of the left and right containers
    public ImageView bigAvatar;
    public ImageView smallAvatar;

    public String currentTag;
    public int currentState;

    // Animation
    public AnimatorSet animatorSet;
    public boolean animating3 = false;

    // PK mode height properties (passed from Flutter layer)
    public double pkTop = 0.0; // PK区域顶部位置（dp）
    public double pkHeight = 0.0; // PK区域高度（dp）
    public boolean pkActive = false; // 是否传入了自定义PK参数

    // Private chat small window size and position
    public double baseSize = 0.0;
    public double pendingHeight = 0.0;
    public double marginTop = 0.0;
    public double rightInset = 0.0;

    public boolean animating = false;

    // Prevents showing the small window twice
    public volatile boolean smallWindowShown = false;
    // Tracks whether private chat is active
    public volatile boolean privateChatActive = false;
    public volatile boolean pendingLayout = false;
    public volatile boolean layoutRequested = false;

    public boolean dirty = false;
    public LayoutMode pendingMode = null;

    public boolean layoutLocked = false;

    public Runnable animationEndRunnable = null;

    public volatile boolean isPaused = false;

    public boolean customPosition = false;

    // Pending PK layout verification
    public Runnable onHideSmallWindow = null;

    /**
     * 强制应用PK布局
     */
    public void applyPkLayout() {
        if (!pkActive || pkHeight <= 0) {
            Logger.warn(NPStringFog.decode(""));
            Logger.warn("PlayerLayoutContainer ⚠️   hasCustomPKParams: " + pkActive);
            Logger.warn("PlayerLayoutContainer ⚠️   customPKHeight: " + pkHeight);
            Logger.warn("PlayerLayoutContainer 💡 等待Flutter层调用setPKLayoutParams");
            return;
        }
        if (pkHeight < 200) {
            Logger.error("" + pkHeight + "");
            Logger.error("PlayerLayoutContainer 🚨 这可能是错误的参数，拒绝应用");
            return;
        }

        Logger.info(NPStringFog.decode("") + pkTop + "dp, height: " + pkHeight + "");
        Logger.info("PlayerLayoutContainer 🔥 强制应用PK布局");

        // Apply PK layout state
        // 使用可靠的方法获取屏幕宽度
        int partWidth = getReliableScreenWidth() / 2;

        // PK模式下使用固定高度，不使用MATCH_PARENT
        int containerHeight;
        if (pkActive) {
            containerHeight = dpToPx(pkHeight);
        } else {
            containerHeight = getHeight();
        }

        // 顶部偏移
        int topPx;
        if (pkActive) {
            topPx = dpToPx(pkTop);
        } else {
            topPx = 0;
        }
        Logger.info("PlayerLayoutContainer 🔥 应用参数 - width: " + partWidth + "px, height: " + containerHeight
                + "px, top: " + topPx + "");

        // 设置左容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = partWidth;
        leftParams.height = containerHeight; // 使用固定的PK高度，不使用MATCH_PARENT
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(topPx);

        // 设置右容器
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = partWidth;
        rightParams.height = containerHeight; // 使用固定的PK高度，不使用MATCH_PARENT
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(partWidth);
        rightContainer.setY(topPx);

        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1f);

        Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode
                + NPStringFog.decode(""));
        currentMode = com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode.PK_DUAL;

        cancelPendingTasks(); // cancel pending
        leftContainer.requestLayout();
        rightContainer.requestLayout();
        requestLayout();

        Logger.info("PlayerLayoutContainer 🔥 PK布局强制应用完成 - 左容器: " + partWidth + "" + containerHeight + "" + topPx
                + NPStringFog.decode("") + partWidth + "" + containerHeight + "" + partWidth + "" + topPx
                + NPStringFog.decode(""));

        // 执行延迟验证和修复
        if (onHideSmallWindow != null)
            removeCallbacks(onHideSmallWindow);
        onHideSmallWindow = new Runnable() {
            @Override
            public void run() {
                onHideSmallWindow = null; // 执行后立即清理

                // 只在PK模式下才执行验证
                if (currentMode != com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode.PK_DUAL) {
                    Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] PK验证跳过：当前已不是PK模式("
                            + currentMode + "");
                    return;
                }

                // 验证布局是否正确应用
                int actualLeftWidth = leftContainer.getWidth();
                int actualLeftHeight = leftContainer.getHeight();
                int actualRightWidth = rightContainer.getWidth();
                int actualRightHeight = rightContainer.getHeight();

                Logger.info("");
                Logger.info("" + actualLeftWidth
                        + "" + actualLeftHeight);
                Logger.info("" + actualRightWidth
                        + "" + actualRightHeight);
                Logger.info("PlayerLayoutContainer 🔍   期望尺寸: " + partWidth + "" + containerHeight);

                String separator = NPStringFog.decode("");
                if (actualLeftWidth != partWidth || actualLeftHeight != containerHeight) {
                    Logger.warn(NPStringFog.decode("") + partWidth + ""
                            + containerHeight + separator + actualLeftWidth + "" + actualLeftHeight);
                }
                if (actualRightWidth != partWidth || actualRightHeight != containerHeight) {
                    Logger.warn(NPStringFog.decode("") + partWidth + ""
                            + containerHeight + separator + actualRightWidth + "" + actualRightHeight);
                }

                // 如果宽度不正确，再次尝试使用LayoutParams修复
                if (actualLeftWidth != partWidth || actualRightWidth != partWidth) {
                    Logger.warn("");
                    ViewGroup.LayoutParams fixLeftParams = leftContainer.getLayoutParams();
                    fixLeftParams.width = partWidth;
                    fixLeftParams.height = containerHeight;
                    leftContainer.setLayoutParams(fixLeftParams);

                    ViewGroup.LayoutParams fixRightParams = rightContainer.getLayoutParams();
                    fixRightParams.width = partWidth;
                    fixRightParams.height = containerHeight;
                    rightContainer.setLayoutParams(fixRightParams);

                    leftContainer.forceLayout();
                    rightContainer.forceLayout();
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.info(NPStringFog.decode(""));
                }

            }
        };
        postDelayed(onHideSmallWindow, 100); // 延迟100ms执行验证
    }

    public void resetLayout() {
        Logger.info("");

        // 取消动画
        cancelAnimation();

        // 重置模式和PK状态
        currentMode = com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.LayoutMode.SINGLE;
        animating3 = false;
        pendingMode = null;
        layoutLocked = false;
        Logger.info(NPStringFog.decode("") + pkTop + ", customPKHeight: " + pkHeight);

        // First reset left container to full screen
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = LayoutParams.MATCH_PARENT;
        leftParams.height = LayoutParams.MATCH_PARENT;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setAlpha(1f);

        // 隐藏右容器
        rightContainer.setVisibility(View.GONE);
        rightContainer.setAlpha(0f);

        // 重置小窗显示标志，确保下次通话能正常显示
        smallWindowShown = false;
        Logger.info("PlayerLayoutContainer 🔄 重置小窗显示标志，确保下次通话能正常显示");

        // 隐藏遮罩图片
        if (bigCover != null)
            bigCover.setVisibility(View.GONE);
        if (avatarImage != null)
            avatarImage.setVisibility(View.GONE);

        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 设置头像
     */
    public final void setupAvatar(String userId, String userName, String avatarUrl, int width, int height) {
        try {
            Logger.info("" + userId
                    + ", name=" + userName + ", url=" + avatarUrl + ", size=" + width
                    + "" + height + "");

            final ImageView imageView = "left".equals(userId) ? bigAvatar : smallAvatar;
            final ImageView coverView = "left".equals(userId) ? bigCover : avatarImage;
            final FrameLayout container = "left".equals(userId) ? leftContainer : rightContainer;

            if (imageView == null || container == null) {
                Logger.error("PlayerLayoutContainer 🔥 头像视图或容器为null，无法初始化");
                return;
            }

            imageView.setVisibility(View.GONE);
            imageView.setAlpha(1f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
            // 重新添加到容器中
            if (imageView.getParent() != container) {
                if (imageView.getParent() != null) {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
                container.addView(imageView);
                Logger.info("PlayerLayoutContainer 🔥 重新添加圆形头像到容器");
            }

            // 头像尺寸
            int avatarSize;
            if ("left".equals(userId) || "left".equals(userId)) {
                // 左侧头像
                avatarSize = dpToPx(120);
            } else {
                // 右侧头像，按小窗宽度计算
                avatarSize = (int) (baseSize * 0.60f);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    avatarSize,
                    avatarSize);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                loadAvatar(imageView, avatarUrl, userName, "left".equals(userId));
            } else {
                // 使用昵称做颜色种子，确保不同主播颜色不同
                String colorSeed = (userName != null && !userName.isEmpty()) ? userName : "";
                int color = colorSeed.hashCode();
                int backgroundColor = 0xFF000000 | (color & 0xFFFFFF);
                if (backgroundColor == 0xFF000000) {
                    backgroundColor = 0xFF666666; // 默认灰色
                }
                imageView.setBackgroundColor(backgroundColor);
                Logger.info("" + Integer.toHexString(backgroundColor)
                        + NPStringFog.decode("") + colorSeed + "");
            }

            // 遮罩图片设置为不可见
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }

            try {

                if (coverView.getDrawable() == null) {
                    int colorSeed = (userName != null ? userName.hashCode() : 0x666666);
                    int backgroundColor = 0xFF000000 | (colorSeed & 0xFFFFFF);
                    coverView.setBackgroundColor(backgroundColor);
                    Logger.info("" + Integer.toHexString(backgroundColor));
                }
                // 确保图层顺序正确
                coverView.setZ(1f);
                Logger.info("PlayerLayoutContainer 🔥 头像样式应用完成: " + userId + NPStringFog.decode("")
                        + coverView.getZ());
            } catch (Exception e) {
                Logger.error("PlayerLayoutContainer 🔥 应用头像样式失败: " + e.getMessage());
            }

            // 强制刷新容器和图层
            container.requestLayout();
            container.invalidate();
            coverView.requestLayout();
            coverView.invalidate();

            Logger.info("PlayerLayoutContainer 🔥 头像视图初始化完成: " + userId);
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * 重启布局 - simply clear and restart
     */
    public void restartLayout() {
        // 简单的重置
        resetLayout();
    }

    /**
     * 更新右侧面板布局参数
     */
    public final void updateRightPanelLayout() {
        try {
            // 🎯 关键检查：只有private chat激活时才允许显示小窗
            if (!privateChatActive) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            Logger.warn(NPStringFog.decode(""));

            int containerWidth = getWidth();
            if (containerWidth > 0 && baseSize > 0 && rightInset > 0) {
                // 计算右对齐位置
                float rightX = containerWidth - (float) baseSize - (float) rightInset;
                float bottomY = (float) marginTop;

                rightContainer.setX(rightX);
                rightContainer.setY(bottomY);

                Logger.info(NPStringFog.decode("") + rightX + "" + bottomY + "");
            } else if (containerWidth <= 0) {
                // 容器宽度为0时，以屏幕宽度预设位置，避免出现在左上角
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                if (baseSize > 0 && rightInset > 0) {
                    float presetX = screenWidth - (float) baseSize - (float) rightInset;
                    float presetY = (float) marginTop;

                    rightContainer.setX(presetX);
                    rightContainer.setY(presetY);

                    Logger.warn(NPStringFog.decode("") + presetX + "" + presetY + "");
                }
            }

            // 设置小窗尺寸
            if (baseSize > 0 && pendingHeight > 0) {
                ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                params.width = (int) baseSize;
                params.height = (int) pendingHeight;
                rightContainer.setLayoutParams(params);

                Logger.info(NPStringFog.decode("") + (int) baseSize + "" + (int) pendingHeight);

                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1f);
                rightContainer.bringToFront();

                // 通知管理器并延迟修复小窗布局
                VideoViewManager manager = VideoViewManager.getInstance();
                if (manager != null) {
                    manager.debugPrivateChatLayout();

                    Logger.info(NPStringFog.decode(""));
                    rightContainer.postDelayed(() -> repairPrivateChatLayout(manager), 200L); // 200ms延迟验证
                    return;
                }
                Logger.error(NPStringFog.decode(""));
                return;
            }

            // 尺寸无效时隐藏小窗
            Logger.warn(NPStringFog.decode("") + baseSize + "" + pendingHeight + "");
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 重置小窗显示标志
     */
    public void resetSmallWindowFlags() {
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 只重置isSmallWindowShown - 重置前: " + smallWindowShown
                + NPStringFog.decode("") + privateChatActive);
        smallWindowShown = false;
        // 注意：这里不重置isPrivateChatActive，只重置显示标志
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 将可见性常量转换为可读文本
     */
    public final String visibilityToString(int visibility) {
        if (visibility != 0) {
            if (visibility != 4) {
                if (visibility != 8) {
                    return "UNKNOWN(" + visibility + "";
                }
                return "GONE(8)";
            }
            return "INVISIBLE(4)";
        }
        return "VISIBLE(0)";
    }

}
