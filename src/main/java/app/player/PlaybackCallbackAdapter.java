/*
 * SVGA playback listener that SvgaLoadListener attaches after it starts an animation. Pauses are
 * only logged and frame steps do nothing. When playback finishes, the task goes to
 * EffectManager.finishTask through the loader's package-private manager field, so the same manager
 * that showed the effect also closes it.
 */
package app.player;

import logging.Logger;

import com.opensource.svgaplayer.SVGACallback;

import obfuse.NPStringFog;

import model.EffectTask;

import player.EffectManager;

/**
 * 播放回调适配器
 * 
 * 监听SVGA播放回调：
 * - 记录日志
 * - 播放进度：预留进度回调接口
 * - 播放结束：调用EffectManager.finishTask()完成任务
 */
public class PlaybackCallbackAdapter implements SVGACallback {
    /** SVGA加载监听器引用 */
    private final SvgaLoadListener loader;
    /** 当前播放的特效任务 */
    private final EffectTask task;
    
    /**
     * 构造函数
     * 
     * @param loader SVGA加载监听器
     * @param task 特效任务
     */
    public PlaybackCallbackAdapter(SvgaLoadListener loader, EffectTask task) {
        this.loader = loader;
        this.task = task;
    }

    /**
     * 仅记录日志
     */
    @Override
    public void onPause() {
        Logger.info(NPStringFog.decode("") + task.getId());
    }

    /**
     * Empty, so playback progress is not tracked.
     */
    @Override
    public void onStep(int frame, double percentage) {
        // 🎯 播放进度回调
    }

    /**
     * 播放结束回调
     * 
     * 触发任务完成流程
     */
    @Override
    public void onFinished() {
        Logger.info(NPStringFog.decode("") + task.getId());
        EffectManager.finishTask(loader.manager, task);
    }
}
