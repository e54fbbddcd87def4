package com.example.flutter_player_kit_v2.layout;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import logging.Logger;

import obfuse.NPStringFog;
import app.player.PlayerManager;

public class PlayerLayoutContainer extends FrameLayout {
    // 记录 PK 高度（映射到 DP）
    public double pkHeight;
    // 记录 PK 的顶部位置（映射到 DP）
    public double pkTop;
    // 标记 PK 参数是否已缓存
    public boolean pkActive;
    public long lastUpdateTime;
    public long lastSwitchStart;
    public float dragStartX;
    public float dimFactor;
    public Runnable layoutRunnable;
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public ImageView avatarImage;
    public String label;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public int slotCount;
    public boolean animating3 = false;

    /**
     * 强制左右水平平铺，支持 MATCH_PARENT（方案二：Java 层遍历所有子容器子视图强制填充）
     */
    public void layoutDualPanes() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.debug(NPStringFog.decode("") + Thread.currentThread().getName());
            post(this::relayout);
            return;
        }

        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.error(NPStringFog.decode("") + currentMode);
            return;
        }

        // 使用 DisplayMetrics 获取实际的屏幕尺寸
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int displayWidth = dm.widthPixels;
        final int displayHeight = dm.heightPixels;
        int fullHeight = Math.min(displayWidth, displayHeight);  // 兼容 landscape + portrait，正常应该相等

        if (displayWidth != fullHeight) {
            Logger.warn(NPStringFog.decode("") + displayWidth + NPStringFog.decode("") + displayHeight + NPStringFog.decode("") + fullHeight);
        }

        // 仍然保留容器宽度的校验（用于宽度计算）
        final int containerWidth = getWidth();
        if (containerWidth != fullHeight && containerWidth > 0) {
            Logger.warn("" + containerWidth + NPStringFog.decode("") + fullHeight + NPStringFog.decode(""));
        } else if (containerWidth == 0) {
            Logger.warn(NPStringFog.decode("") + fullHeight);
        } else {
            fullHeight = containerWidth;
        }

        // 左右平分（使用屏幕宽度）
        final int w = fullHeight / 2;
        int h;
        int y;

        if (pkActive && pkHeight > 0) {
            // === 方案2.1：使用缓存的 PK 数值 ===
            h = dpToPx(pkHeight);
            y = dpToPx(pkTop);
            Logger.info("" + pkHeight + "" + pkTop + "");
        } else {
            // === 方案2.2：实时获取数值 ===
            PlayerManager player = PlayerManager.getInstance();
            Double realTimeHeight = player != null ? player.getMaxDelay() : null;
            Double realTimeTop = player != null ? player.getPrimaryVolume() : null;

            if (realTimeHeight != null && realTimeHeight > 0) {
                h = dpToPx(realTimeHeight);
                y = realTimeTop != null ? dpToPx(realTimeTop) : 0;

                Logger.info("" + realTimeHeight + "" + realTimeTop + "");

                // 缓存
                pkHeight = realTimeHeight;
                pkTop = realTimeTop != null ? realTimeTop : 0.0;
                pkActive = true;
            } else {
                h = getHeight();
                Logger.debug(NPStringFog.decode("") + h + "");
                Logger.debug(NPStringFog.decode(""));
                y = 0;
            }
        }
        Logger.info("" + fullHeight + NPStringFog.decode("") + w + "" + h + NPStringFog.decode("") + y);

        // 校验左右容器宽高
        int leftWidth = leftContainer.getWidth();
        int leftHeight = leftContainer.getHeight();
        int rightWidth = rightContainer.getWidth();
        int rightHeight = rightContainer.getHeight();
        Logger.info("" + leftWidth + "" + leftHeight + NPStringFog.decode("") + rightWidth + "" + rightHeight);

        // 标记是否有任何修改
        boolean hasChange = false;

        // === 1. 先更新 left 容器的 LayoutParams ===
        ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
        boolean leftChanged = false;

        if (leftLp.width != w || leftLp.height != h || leftWidth != w || leftHeight != h) {
            Logger.warn("");
            Logger.warn("" + leftLp.width + "" + leftLp.height);
            Logger.warn(NPStringFog.decode("") + leftWidth + "" + leftHeight);
            Logger.warn(NPStringFog.decode("") + w + "" + h);

            leftLp.width = w;
            leftLp.height = h;
            leftContainer.setLayoutParams(leftLp);
            leftChanged = true;
        }

        // 更新位置：left 从 (0, y) 开始
        if (leftContainer.getX() != 0 || leftContainer.getY() != y) {
            Logger.warn("" + leftContainer.getX() + "" + leftContainer.getY() + "" + y + "");
            leftContainer.setX(0);
            leftContainer.setY(y);
            leftChanged = true;
        }

        if (leftChanged) {
            hasChange = true;
        }

        // === 2. 更新 right 容器的 LayoutParams ===
        ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
        boolean rightChanged = false;

        if (rightLp.width != w || rightLp.height != h || rightWidth != w || rightHeight != h) {
            Logger.warn("");
            Logger.warn("" + rightLp.width + "" + rightLp.height);
            Logger.warn(NPStringFog.decode("") + rightWidth + "" + rightHeight);
            Logger.warn(NPStringFog.decode("") + w + "" + h);

            rightLp.width = w;
            rightLp.height = h;
            rightContainer.setLayoutParams(rightLp);
            rightChanged = true;
        }

        // 更新位置：right 从 (w, y) 开始（紧邻 left）
        if (rightContainer.getX() != w || rightContainer.getY() != y) {
            Logger.warn("" + rightContainer.getX() + "" + rightContainer.getY() + "" + w + "" + y + "");
            rightContainer.setX(w);
            rightContainer.setY(y);
            rightChanged = true;
        }

        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("");
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1f);
            rightChanged = true;
        }
        if (rightChanged) {
            hasChange = true;
        }

        // === 3. 强制左侧子视图填满 left 容器 ===
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            boolean childChanged = false;
            if (childLp.width != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childLp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childChanged) {
                child.setLayoutParams(childLp);
                Logger.warn("" + i + NPStringFog.decode(""));
                hasChange = true;
            }
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("" + i + NPStringFog.decode("") + child.getAlpha() + "");
                hasChange = true;
            }
        }

        // === 4. 强制右侧子视图填满 right 容器 ===
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            boolean childChanged = false;
            if (childLp.width != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childLp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childChanged) {
                child.setLayoutParams(childLp);
                Logger.warn("" + i + NPStringFog.decode(""));
                hasChange = true;
            }
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("" + i + NPStringFog.decode("") + child.getAlpha() + "");
                hasChange = true;
            }
        }

        // === 5. 一次性刷新布局 ===
        if (hasChange) {
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            leftContainer.invalidate();
            rightContainer.invalidate();
            invalidate();

            Logger.info("");
            // 下一帧及延迟 100ms 后再次处理
            post(this::postLayoutSafe);
            final int targetHeight = h;
            postDelayed(() -> applyPkLayoutSize(w, targetHeight), 100L);
        }
        Logger.info(NPStringFog.decode("") + leftLp.width + "" + leftLp.height + "" + (int) leftContainer.getX() + "" + (int) leftContainer.getY() + NPStringFog.decode("") + rightLp.width + "" + rightLp.height + "" + (int) rightContainer.getX() + "" + (int) rightContainer.getY() + NPStringFog.decode("") + hasChange);
    }

    /**
     * 详细布局树日志，用于排查右侧容器覆盖左侧问题
     */
    public final void dumpLayoutState() {
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + visibilityName(leftContainer.getVisibility()));
        Logger.info(NPStringFog.decode("") + visibilityName(rightContainer.getVisibility()));
        Logger.info(NPStringFog.decode("") + rightContainer.getWidth() + "" + rightContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getX() + "" + rightContainer.getY() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getChildCount());
        Logger.info(NPStringFog.decode("") + getWidth() + "" + getHeight() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("") + rightContainer.getElevation());

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info(NPStringFog.decode("") + i + "" + child.getClass().getSimpleName() + NPStringFog.decode("") + visibilityName(child.getVisibility()) + NPStringFog.decode("") + child.getWidth() + "" + child.getHeight() + NPStringFog.decode("") + child.getAlpha());
        }

        boolean boundsOk = rightContainer.getX() >= 0 && rightContainer.getY() >= 0 && rightContainer.getX() + rightContainer.getWidth() <= getWidth() && rightContainer.getY() + rightContainer.getHeight() <= getHeight();
        Logger.info(NPStringFog.decode("") + boundsOk);
        if (!boundsOk) {
            Logger.warn(NPStringFog.decode(""));
        }

        rightContainer.bringToFront();
        rightContainer.setAlpha(1f);
        Logger.info("");
    }

    /**
     * 刷新双屏布局（方案二入口）
     */
    public final void refreshLayout2() {
        Logger.info("");
        layoutDualPanes(); // 方案二：强制重新布局
        dumpLayoutTree();
    }

    /**
     * 切换模式
     */
    public final void setLayoutMode(LayoutMode mode) {
        animating3 = true;     // ★ 标记动画开始
        notifyLayoutAnimationStart(mode);

        if (mode == LayoutMode.PK_DUAL) {
            animateToPkMode();
        } else {
            animateResetToSingle();
        }
    }

    public enum LayoutMode {SINGLE, PK_DUAL, PRIVATE_CHAT}
}
