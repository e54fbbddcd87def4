package app.player;

import logging.Logger;

import obfuse.NPStringFog;

/**
 * 可见性时间戳管理器
 *
 * 单例模式，统一管理可见性相关的时间追踪：
 * - 点击时间戳
 * - 滑动时间戳
 * - 主特效显示时间戳（markViewEffectShown / clearViewEffectShown）
 * - 副特效显示时间戳（markExtraEffectShown / clearExtraEffectShown）
 *
 * 提供时间窗口判断方法：
 * - isMainEffectShowing() : 主特效是否正在显示（<1秒）
 * - isExtraEffectShowing() : 副特效是否正在显示（<1秒）
 * - isRecentlyTapped() : 是否有最近的点击事件（<500ms）
 * - isRecentlySwiped() : 是否有最近的滑动事件（<200ms）
 */
public class VisibilityTimer {

    // ==================== 单例模式 ====================

    public static volatile VisibilityTimer instance;
    public static final Object lock = new Object();

    /** 获取单例实例 */
    public static VisibilityTimer getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new VisibilityTimer();
                }
            }
        }
        return instance;
    }

    // ==================== 时间戳字段 ====================

    /** 最后点击时间戳 */
    public volatile long lastTapTime = 0L;

    /** 最后滑动时间戳 */
    public volatile long lastSwipeTime = 0L;

    /** 副特效首次显示时间戳 */
    public volatile long extraEffectShownTime = 0L;

    /** 主特效首次显示时间戳 */
    public volatile long viewEffectShownTime = 0L;

    /** 主特效请求显示的时间戳 */
    public volatile long viewEffectRequestTime = 0L;

    /** 副特效显示状态标志 */
    public volatile boolean extraEffectShowing = false;

    /** 主特效显示状态标志 */
    public volatile boolean viewEffectShowing = false;

    // ==================== 时间阈值 ====================

    /** 副特效显示时间阈值（毫秒） */
    private static final long EXTRA_EFFECT_THRESHOLD = 1000L;

    /** 主特效显示时间阈值（毫秒） */
    private static final long VIEW_EFFECT_THRESHOLD = 1000L;

    /** 最近点击判断阈值（毫秒） */
    private static final long RECENT_TAP_THRESHOLD = 500L;

    /** 最近滑动判断阈值（毫秒） */
    private static final long RECENT_SWIPE_THRESHOLD = 200L;

    // ==================== 时间戳记录方法 ====================

    /**
     * 记录最后的点击时间
     */
    public void recordTap() {
        this.lastTapTime = System.currentTimeMillis();
        Logger.verbose(NPStringFog.decode(""));
    }

    /**
     * 记录最后的滑动时间
     * 副特效显示时不更新滑动时间戳
     */
    public void recordSwipe() {
        if (extraEffectShowing) {
            Logger.verbose(NPStringFog.decode(""));
            return;
        }
        this.lastSwipeTime = System.currentTimeMillis();
        Logger.verbose(NPStringFog.decode(""));
    }

    /**
     * 同时清除点击和滑动时间戳
     *
     * @param reason 清除原因（用于日志）
     */
    public void resetTouchTimes(String reason) {
        this.lastSwipeTime = 0L;
        this.lastTapTime = 0L;
        Logger.debug("" + reason);
    }

    /**
     * 清除点击时间戳
     */
    public void clearTapTime() {
        this.lastTapTime = 0L;
        Logger.verbose(NPStringFog.decode(""));
    }

    /**
     * 清除滑动时间戳
     */
    public void clearSwipeTime() {
        this.lastSwipeTime = 0L;
        Logger.verbose(NPStringFog.decode(""));
    }

    // ==================== 显示状态管理 ====================

    /**
     * 标记副特效为显示状态
     */
    public void markExtraEffectShown() {
        this.extraEffectShowing = true;
        this.extraEffectShownTime = System.currentTimeMillis();
        Logger.debug("");
    }

    /**
     * 清除副特效显示状态
     */
    public void clearExtraEffectShown() {
        this.extraEffectShowing = false;
        this.extraEffectShownTime = 0;
        Logger.verbose(NPStringFog.decode(""));
    }

    /**
     * 标记主特效为显示状态
     */
    public void markViewEffectShown() {
        this.viewEffectShowing = true;
        this.viewEffectShownTime = System.currentTimeMillis();
        Logger.debug(NPStringFog.decode(""));
    }

    /**
     * 清除主特效显示状态
     */
    public void clearViewEffectShown() {
        this.viewEffectShowing = false;
        this.viewEffectShownTime = 0;
        Logger.verbose(NPStringFog.decode(""));
    }

    // ==================== 时间窗口判断 ====================

    /**
     * 判断主特效是否正在显示（时间窗口<1秒）
     *
     * @return true=主特效显示中，false=未显示或已过期
     */
    public boolean isMainEffectShowing() {
        if (!viewEffectShowing || viewEffectShownTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - viewEffectShownTime;
        if (elapsed >= VIEW_EFFECT_THRESHOLD) {
            // 超过阈值，自动清除状态
            clearViewEffectShown();
            return false;
        }
        return true;
    }

    /**
     * 判断副特效是否正在显示（时间窗口<1秒）
     *
     * @return true=副特效显示中，false=未显示或已过期
     */
    public boolean isExtraEffectShowing() {
        if (!extraEffectShowing || extraEffectShownTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - extraEffectShownTime;
        if (elapsed >= EXTRA_EFFECT_THRESHOLD) {
            clearExtraEffectShown();
            return false;
        }
        return true;
    }

    /**
     * 判断是否有最近的点击事件（时间窗口<500ms）
     *
     * @return true=最近有点击，false=无点击或已过期
     */
    public boolean isRecentlyTapped() {
        if (lastTapTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastTapTime;
        boolean result = elapsed < RECENT_TAP_THRESHOLD;
        if (result) {
            Logger.verbose(NPStringFog.decode("") + elapsed + "");
        }
        return result;
    }

    /**
     * 判断是否有最近的滑动事件（时间窗口<200ms）
     *
     * @return true=最近有滑动，false=无滑动或已过期
     */
    public boolean isRecentlySwiped() {
        if (lastSwipeTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastSwipeTime;
        boolean result = elapsed < RECENT_SWIPE_THRESHOLD;
        if (result) {
            Logger.verbose(NPStringFog.decode("") + elapsed + "");
        }
        return result;
    }
}
