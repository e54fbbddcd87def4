/*
 * Carries one effect playback request to the effect player. It holds the immutable request fields,
 * an error callback, and a small state. That state moves forward each time updateState is called,
 * depending on whether setCompleted(true) has been called.
 */
package model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 特效任务：一次特效播放请求（URL、类型、优先级、循环次数、是否全屏、水印文字）
 */
public class EffectTask {

    /**
     * 特效播放结果回调
     */
    public interface EffectCallback {
        void onError(String msg);
    }

    /** 任务状态：等待 → 播放中 → 完成 / 失败 */
    public enum State { PENDING, PLAYING, COMPLETED, FAILED }

    /**
     * Shared across all tasks, so ids stay unique even when two tasks are created in the same
     * millisecond. Two such tasks get the same time part followed by _7 and _8.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private final String taskId;
    private final String url;
    private final String effectType;
    private final int priority;
    private final int loops;
    private final boolean isFullScreen;
    private final String waterMask;
    private final EffectCallback callback;
    private volatile boolean completed = false;
    private volatile State state = State.PENDING;

    public EffectTask(String url, String effectType, int priority, int loops, boolean isFullScreen, String waterMask, EffectCallback callback) {
        this.taskId = "effect_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet();
        this.url = url;
        this.effectType = effectType;
        this.priority = priority;
        this.loops = loops;
        this.isFullScreen = isFullScreen;
        this.waterMask = waterMask;
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getSource() {
        return url;
    }

    /** 水印文字（礼物数量） */
    public String getText() {
        return waterMask;
    }

    public String getEffectType() {
        return effectType;
    }

    public int getPriority() {
        return priority;
    }

    public int getLoops() {
        return loops;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /** 全屏播放时按 CENTER_CROP 缩放 */
    public boolean isCenterCrop() {
        return isFullScreen;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * 推进任务状态：等待中的任务开始播放；已标记完成的任务为完成；播放中再次更新而未完成为失败
     */
    public void updateState() {
        // Trace: a new task goes from PENDING to PLAYING on the first call. A second call without
        // setCompleted(true) gives FAILED. Once setCompleted(true) is set, any call gives
        // COMPLETED, even from PENDING.
        state = completed ? State.COMPLETED : (state == State.PENDING ? State.PLAYING : State.FAILED);
    }
}
