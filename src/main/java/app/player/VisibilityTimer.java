/*
 * Holds process-wide timestamps and flags for taps, swipes, room-switch mode and forced PK layout,
 * and answers whether each is still within its time window. The record and mark methods store
 * System.currentTimeMillis(), and a timestamp of 0 means none. The window checks compare elapsed
 * time against fixed thresholds: 1000 ms for forced PK layout and room-switch mode, 500 ms for
 * taps and 200 ms for swipes. The two mode checks clear their state once the window has passed, so
 * a query can change state; the tap and swipe checks never clear anything.
 */
package app.player;

import logging.Logger;

import obfuse.NPStringFog;

/**
 * 可见性时间戳管理器
 *
 * 单例模式，统一管理可见性相关的时间追踪：
 * - 点击时间戳
 * - 滑动时间戳
 * - 强制PK布局标记时间戳（markForcePkLayout / clearForcePkLayout）
 * - 房间切换模式标记时间戳（markRoomSwitchMode / clearRoomSwitchMode）
 *
 * 提供时间窗口判断方法：
 * - isForcePkLayout() : 是否处于强制PK布局窗口（<1秒）
 * - isRoomSwitchMode() : 是否处于房间切换模式（<1秒）
 * - isRecentlyTapped() : 是否有最近的点击事件（<500ms）
 * - isRecentlySwiped() : 是否有最近的滑动事件（<200ms）
 */
public class VisibilityTimer {

    // ==================== 单例模式 ====================

    public static volatile VisibilityTimer instance;
    /**
     * lock guards the creation of instance. instance is volatile so the unlocked first check sees
     * a fully built object.
     */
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

    /** 房间切换模式标记时间戳 */
    public volatile long roomSwitchModeTime = 0L;

    /** 强制PK布局标记时间戳 */
    public volatile long forcePkLayoutTime = 0L;

    /** 主特效请求显示的时间戳 */
    public volatile long viewEffectRequestTime = 0L;

    /** 房间切换模式标志 */
    public volatile boolean roomSwitchMode = false;

    /** 强制PK布局标志 */
    public volatile boolean forcePkLayout = false;

    // ==================== 时间阈值 ====================

    /** 房间切换模式时间阈值（毫秒） */
    private static final long ROOM_SWITCH_MODE_THRESHOLD = 1000L;

    /** 强制PK布局时间阈值（毫秒） */
    private static final long FORCE_PK_LAYOUT_THRESHOLD = 1000L;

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
     * 房间切换模式中不更新滑动时间戳
     */
    public void recordSwipe() {
        // This checks the raw flag rather than isRoomSwitchMode. Swipes therefore stay ignored
        // after the 1000 ms window until something calls isRoomSwitchMode or clearRoomSwitchMode.
        if (roomSwitchMode) {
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
        // Zeroing both makes isRecentlyTapped and isRecentlySwiped return false at once, without
        // waiting for their windows to pass.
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
     * 标记进入房间切换模式
     */
    public void markRoomSwitchMode() {
        // The flag and the time are set together, and isRoomSwitchMode needs both before it
        // reports true.
        this.roomSwitchMode = true;
        this.roomSwitchModeTime = System.currentTimeMillis();
        Logger.debug("");
    }

    /**
     * 清除房间切换模式
     */
    public void clearRoomSwitchMode() {
        this.roomSwitchMode = false;
        this.roomSwitchModeTime = 0;
        Logger.verbose(NPStringFog.decode(""));
    }

    /**
     * 标记强制PK布局
     */
    public void markForcePkLayout() {
        // Each call restarts the 1000 ms window from the current time.
        this.forcePkLayout = true;
        this.forcePkLayoutTime = System.currentTimeMillis();
        Logger.debug(NPStringFog.decode(""));
    }

    /**
     * 清除强制PK布局标记
     */
    public void clearForcePkLayout() {
        this.forcePkLayout = false;
        this.forcePkLayoutTime = 0;
        Logger.verbose(NPStringFog.decode(""));
    }

    // ==================== 时间窗口判断 ====================

    /**
     * 判断是否处于强制PK布局窗口（时间窗口<1秒）
     *
     * @return true=强制PK布局中，false=未标记或已过期
     */
    public boolean isForcePkLayout() {
        // A set flag with a zero time counts as not forced.
        if (!forcePkLayout || forcePkLayoutTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - forcePkLayoutTime;
        // For example, if marked at 10000 ms, a check at 10999 returns true, while a check at
        // 11000 clears the state and returns false.
        if (elapsed >= FORCE_PK_LAYOUT_THRESHOLD) {
            // 超过阈值，自动清除状态
            clearForcePkLayout();
            return false;
        }
        return true;
    }

    /**
     * 判断是否处于房间切换模式（时间窗口<1秒）
     *
     * @return true=房间切换模式中，false=未标记或已过期
     */
    public boolean isRoomSwitchMode() {
        if (!roomSwitchMode || roomSwitchModeTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - roomSwitchModeTime;
        if (elapsed >= ROOM_SWITCH_MODE_THRESHOLD) {
            // Expiry clears the flag and the time, which also lets recordSwipe store swipes again.
            clearRoomSwitchMode();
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
        // 0 means no tap has been recorded, or it was cleared by clearTapTime or resetTouchTimes.
        if (lastTapTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastTapTime;
        // For example, after a tap at 5000 ms, checks up to 5499 return true and 5500 returns
        // false. The timestamp itself is kept.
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
        // Same rule with a 200 ms window: a swipe at 5000 ms counts until 5199.
        boolean result = elapsed < RECENT_SWIPE_THRESHOLD;
        if (result) {
            Logger.verbose(NPStringFog.decode("") + elapsed + "");
        }
        return result;
    }
}
