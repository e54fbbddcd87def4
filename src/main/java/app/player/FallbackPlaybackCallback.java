/*
 * Playback listener for the fallback path: it logs pauses, ignores frame progress, and finishes
 * the task when the animation ends. It finishes the task through the manager held by the
 * FallbackLoadListener that attached it.
 */
package app.player;

import logging.Logger;

import com.opensource.svgaplayer.SVGACallback;

import obfuse.NPStringFog;

import model.EffectTask;

import player.EffectManager;

/**
 * 降级播放回调
 * 
 * - 记录播放日志
 * - 播放进度：预留进度回调
 * - 播放结束：调用EffectManager.finishTask()完成任务
 */
public class FallbackPlaybackCallback implements SVGACallback {
    /** 降级加载监听器引用 */
    private final FallbackLoadListener loader;
    /** 当前播放的特效任务 */
    private final EffectTask task;

    /**
     * 构造函数
     * 
     * @param loader 降级加载监听器
     * @param task 特效任务
     */
    public FallbackPlaybackCallback(FallbackLoadListener loader, EffectTask task){
        this.loader = loader;
        this.task = task;
    }

    @Override
    public void onPause() {
        // 仅记录日志
        Logger.info(NPStringFog.decode("") + task.getId());
    }

    /**
     * Left empty, so per-frame progress has no effect.
     */
    @Override
    public void onStep(int frame, double percentage) {
        // 播放进度回调
    }

    /**
     * Only this callback ends the task; a pause leaves it open.
     */
    @Override
    public void onFinished() {
        // 动画播放完成
        Logger.info(NPStringFog.decode("") + task.getId());
        // 完成任务
        EffectManager.finishTask(loader.manager, task);
    }
}
