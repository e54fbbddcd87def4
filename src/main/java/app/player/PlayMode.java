/*
 * Maps the integer playMode values sent from Flutter to named modes and answers range questions
 * about them. The main question is whether a value is one of the two-picture PK modes, 3 to 6.
 */
package app.player;

import logging.Logger;

/**
 * 播放模式：Flutter 端传来的 playMode 整数值与其含义。
 * PK 模式为 3~6（两路画面），7 私聊，8 本地预览。
 */
public enum PlayMode {
    NONE(0, "None"),
    SINGLE_RTC(1, "Single RTC"),
    SINGLE_RTMP(2, "Single RTMP"),
    RTC_RTC(3, "RTC + RTC"),
    RTC_RTMP(4, "RTC + RTMP"),
    RTMP_RTMP(5, "RTMP + RTMP"),
    RTMP_RTC(6, "RTMP + RTC"),
    PRIVATE_CHAT(7, "Private chat"),
    LOCAL_PREVIEW(8, "Local preview");

    private final int value;
    private final String description;

    PlayMode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    /** 交给 LayoutStateMachine.requestMode 的模式值 */
    public int toModeValue() {
        return value;
    }

    public boolean isPk() {
        return isPk(value);
    }

    @Override
    public String toString() {
        // Prints, for example, "RTC_RTC(3, RTC + RTC)".
        return name() + "(" + value + ", " + description + ")";
    }

    /** 未知的值返回 null */
    public static PlayMode fromValue(int value) {
        // Linear scan over the nine constants. For 9 it finds nothing and returns null.
        for (PlayMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }

    /** PlayerManager 的播放状态对应的模式，未知的值视为 NONE */
    public static PlayMode fromPlayState(int playState) {
        // Unlike fromValue, this never returns null, so callers can switch on the result directly;
        // 42 gives NONE.
        PlayMode mode = fromValue(playState);
        return mode != null ? mode : NONE;
    }

    /** PK 模式（3~6）：两路画面 */
    public static boolean isPk(int value) {
        // The bounds are inclusive and come from the constants: 3 and 6 are PK, 2 and 7 are not.
        // isPkActive, isPkMode and isPkProtected all return this same test.
        return value >= RTC_RTC.value && value <= RTMP_RTC.value;
    }

    public static boolean isPkActive(int value) {
        return isPk(value);
    }

    public static boolean isPkMode(int value) {
        return isPk(value);
    }

    /** PK模式保护：副频道在 PK 模式下显示时受保护 */
    public static boolean isPkProtected(int value) {
        return isPk(value);
    }

    public static boolean isPrivateOrPreview(int value) {
        return value == PRIVATE_CHAT.value || value == LOCAL_PREVIEW.value;
    }

    /** 记录当前播放状态对应的模式 */
    public static void logMode(int playState) {
        PlayMode mode = fromValue(playState);
        // An unknown state is logged as UNKNOWN instead of failing.
        Logger.debug("PKV2-I: [PlayMode] playState=" + playState + " -> " + (mode != null ? mode : "UNKNOWN"));
    }
}
