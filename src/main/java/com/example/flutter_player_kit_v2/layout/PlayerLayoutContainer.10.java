package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;
import app.player.PlayerManager;

public class PlayerLayoutContainer extends FrameLayout {

    // 三种布局模式：单流 / PK双流 / 私聊
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT;

        public static LayoutMode[] allModes() {
            return new LayoutMode[]{SINGLE, PK_DUAL, PRIVATE_CHAT};
        }
    }

    // 当前模式缓存
    public LayoutMode currentMode = LayoutMode.SINGLE;

    // 区域参数缓存（dp）
    public double pkTop = 0.0;
    public double pkHeight = 0.0;
    public boolean pkActive = false;

    // 动画管理
    public AnimatorSet animatorSet;
    public boolean animating2 = false;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public Runnable pendingAction = null; // 待执行操作

    public volatile boolean smallWindowShown = false;
    public volatile boolean pendingLayout = false;
    public volatile boolean pendingSwitch = false;
    public volatile boolean exitLocked = false;

    public long updateTime = 0L;
    public float alphaValue = 0.0f;

    public int slotCount;
    public boolean customPosition = false;

    /**
     * 私聊降级：恢复副槽位与主槽位的透明度和可见性
     */
    public final void applyPrivateChatFallback() {
        try {
            Logger.info("");
            PlayerManager ps = PlayerManager.getInstance();
            if (null == ps) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            int currentMode = ps.getPlayState();
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u5f53\u524d\u6a21\u5f0f=" + currentMode);

            // 只在模式 7 下执行降级
            if (currentMode != 7) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }

            VideoViewManager pt = VideoViewManager.getInstance();
            if (null == pt) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 确保副槽位可见
            VideoViewSlot sideSlot = pt.normalizeSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u526f\u69fd\u4f4d=" + (sideSlot != null ? sideSlot.getSlotId() : "null"));

            if (null == sideSlot || !sideSlot.isVisible2() || rightContainer.getVisibility() != View.VISIBLE) {
                Logger.warn(NPStringFog.decode("") + (sideSlot != null ? "" : "null") + ", subSlot.isVisible()=" + (sideSlot != null ? sideSlot.isVisible2() : "") + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            float alpha = sideSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u526f\u69fd\u4f4dalpha=" + alpha + NPStringFog.decode("") + (rightContainer.getVisibility() == View.VISIBLE));
            if (alpha < 1.0f) {
                Logger.info("" + alpha + "");
                sideSlot.setContainerAlpha(1.0f);
                sideSlot.onFirstFrameReceived2();
            } else {
                Logger.info(NPStringFog.decode(""));
            }

            // 检查主槽位的容器与TextureView状态，异常时恢复
            try {
                VideoViewSlot mainSlot = pt.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame2() && mainSlot.isVisible2()) {
                    float mainAlpha = mainSlot.getContainer().getAlpha();
                    View mainTextureView = mainSlot.ensureAndGetTextureView();
                    if (mainTextureView != null) {
                        int textureVisibility = mainTextureView.getVisibility();
                        float textureAlpha = mainTextureView.getAlpha();

                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u68c0\u67e5\u4e3b\u69fd\u4f4d\u72b6\u6001 - \u5bb9\u5668alpha=" + mainAlpha + NPStringFog.decode("") + textureVisibility + ", TextureView alpha=" + textureAlpha);

                        String suffix = NPStringFog.decode("");
                        boolean needFix = false;
                        if (mainAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4d\u5bb9\u5668alpha < 1.0 (" + mainAlpha + suffix);
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }
                        if (textureVisibility != View.VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView\u4e0d\u53ef\u89c1\uff0c\u5f3a\u5236\u6062\u590d\u4e3aVISIBLE");
                            mainTextureView.setVisibility(View.VISIBLE);
                            needFix = true;
                        }
                        if (textureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView alpha < 1.0 (" + textureAlpha + suffix);
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }

                        if (needFix) {
                            // 强制刷新一次TextureView
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 显示小窗后，延迟200ms执行私聊降级检查
     */
    public final void scheduleFallback() {
        Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u8c03\u7528showSmallWindowWithBorder()");

        applyVideoLayout();

        rightContainer.postDelayed(() -> {
            applyPrivateChatFallback();
        }, 200L);
    }

    public final void animateToPkMode() {
        // 在开始动画前，将模式更新为最终状态
        if (this.currentMode != LayoutMode.PK_DUAL) {
            Logger.info("" + this.currentMode + NPStringFog.decode(""));
            Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + this.currentMode + NPStringFog.decode(""));
            this.currentMode = LayoutMode.PK_DUAL;
        }

        cancelPendingTasks();

        // 获取容器尺寸
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        Logger.info("PlayerLayoutContainer Container size: " + containerWidth + "" + containerHeight + "");

        // 如果容器尺寸为0，延迟执行PK布局
        if (containerWidth == 0 || containerHeight == 0) {
            Logger.warn("PlayerLayoutContainer Container size is 0, delaying PK mode animation");
            post(() -> refresh());
            return;
        }

        // pkActive时使用指定区域高度，否则使用全高度
        int targetHeight = pkActive ? dpToPx(pkHeight) : containerHeight;
        int halfWidth = containerWidth / 2;
        int topPx = pkActive ? dpToPx(pkTop) : 0;

        Logger.info("PlayerLayoutContainer PK mode target size for each video: " + halfWidth + "" + targetHeight + "");

        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();

        // 🔥 闪现修复：动画前把左侧容器修正为PK模式的尺寸
        if (leftParams.width == LayoutParams.MATCH_PARENT || leftParams.width > halfWidth) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [\u95ea\u73b0\u4fee\u590d] \u52a8\u753b\u524d\u4fee\u6b63\u5de6\u4fa7\u5bb9\u5668\u5c3a\u5bf8: " + leftParams.width + "" + leftParams.height + ""
                    + halfWidth + "" + targetHeight);

            leftParams.width = halfWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(topPx);
            leftContainer.requestLayout();
        }

        rightContainer.setVisibility(VISIBLE);

        rightContainer.setAlpha(1f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();

        // 左侧容器宽度动画
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(containerWidth, halfWidth);
        leftWidthAnimator.addUpdateListener(animation -> {
            this.onLeftWidthAnimated(animation);
        });

        // 左侧容器高度动画
        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(containerHeight, targetHeight);
        leftHeightAnimator.addUpdateListener(animation -> {
            this.onLeftHeightAnimated(animation);
        });

        // 左侧容器Y轴动画
        ObjectAnimator leftYAnimator = null;
        if (pkActive && topPx > 0) {
            leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "", 0f, topPx);
        }

        // 右侧容器宽度从0开始
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = 0;
        rightContainer.setLayoutParams(rightParams);

        // 右侧容器宽度动画
        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(0, halfWidth);
        rightWidthAnimator.addUpdateListener(animation -> {
            this.onRightWidthAnimated(containerWidth, animation);
        });

        // 设置高度
        ViewGroup.LayoutParams rightParams2 = rightContainer.getLayoutParams();
        rightParams2.height = targetHeight;
        rightContainer.setLayoutParams(rightParams2);

        // 右侧容器初始位置：容器右边缘
        rightContainer.setX(containerWidth);
        if (pkActive && topPx > 0) {
            rightContainer.setY(topPx);
        }

        // 右侧容器透明度动画
        final ObjectAnimator rightAlphaAnimator = ObjectAnimator
                .ofFloat(rightContainer, "alpha", 0f, 1f);

        List<Animator> animators = new ArrayList<>();
        animators.add(leftWidthAnimator);
        animators.add(leftHeightAnimator);

        if (leftYAnimator != null) {
            animators.add(leftYAnimator);
        }

        animators.add(rightWidthAnimator);
        animators.add(rightAlphaAnimator);

        // 执行动画
        animatorSet.playTogether(animators);
        animatorSet.setDuration(600); // 600ms动画时长
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        // 动画完成监听器
        final int finalTargetHeight = targetHeight;
        final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

            public final void onLayoutDone() {
                // 动画完成后重新布局
                layoutDualPanes();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setSmallWindowEnabled(PlayerLayoutContainer.this, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                PlayerLayoutContainer container = PlayerLayoutContainer.this;

                setSmallWindowEnabled(container, false);

                Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + getCurrentMode2(container)
                        + NPStringFog.decode(""));

                setCurrentMode(container, LayoutMode.PK_DUAL);

                FrameLayout leftContainer = getFullScreenContainer(container);
                FrameLayout rightContainer = getSecondaryContainer(container);

                // 强制设置最终尺寸
                ViewGroup.LayoutParams leftFinalParams = leftContainer.getLayoutParams();
                ViewGroup.LayoutParams rightFinalParams = rightContainer.getLayoutParams();

                leftFinalParams.width = halfWidth;
                leftFinalParams.height = finalTargetHeight;
                leftContainer.setLayoutParams(leftFinalParams);

                rightFinalParams.width = halfWidth;
                rightFinalParams.height = finalTargetHeight;
                rightContainer.setLayoutParams(rightFinalParams);

                rightContainer.setX(halfWidth);
                if (isCanvasReady(container) && getHorizontalOffset(container) > 0.0) {
                    rightContainer
                            .setY(toPixels(container, getHorizontalOffset(container)));
                }

                rightContainer.setAlpha(1f);
                rightContainer.setVisibility(VISIBLE);

                // 重新布局
                rightContainer.requestLayout();
                leftContainer.requestLayout();
                container.requestLayout();

                // 使用 post() 延迟，确保布局计算完成后再重新布局
                container.post(() -> onLayoutDone());

                Logger.info("PlayerLayoutContainer PK animation completed - Left size: " +
                        leftContainer.getWidth() + "" + leftContainer.getHeight() + "px, " +
                        "Right size: " + rightContainer.getWidth() + "" + rightContainer.getHeight() + "px, " +
                        "Right visibility: "
                        + (rightContainer.getVisibility() == VISIBLE ? "VISIBLE" : "GONE"));

                // 输出子视图状态
                Logger.info("PlayerLayoutContainer \ud83d\udd0d Left container child count: " + leftContainer.getChildCount());
                Logger.info("PlayerLayoutContainer \ud83d\udd0d Right container child count: " + rightContainer.getChildCount());

                for (int j = 0; j < leftContainer.getChildCount(); j++) {
                    View child = leftContainer.getChildAt(j);
                    Logger.info("PlayerLayoutContainer \ud83d\udd0d Left child[" + j + "]: " + child.getClass().getSimpleName() +
                            ", visibility=" + child.getVisibility() +
                            ", alpha=" + child.getAlpha() +
                            ", size=" + child.getWidth() + "" + child.getHeight());
                }

                for (int j = 0; j < rightContainer.getChildCount(); j++) {
                    View child = rightContainer.getChildAt(j);
                    Logger.info("PlayerLayoutContainer \ud83d\udd0d Right child[" + j + "]: " + child.getClass().getSimpleName() +
                            ", visibility=" + child.getVisibility() +
                            ", alpha=" + child.getAlpha() +
                            ", size=" + child.getWidth() + "" + child.getHeight());
                }

                applyLayoutMode(container, LayoutMode.PK_DUAL);
            }
        };

        // 添加监听器
        animatorSet.addListener(listener);
        this.animatorSet = animatorSet;
        animatorSet.start();
    }
}
