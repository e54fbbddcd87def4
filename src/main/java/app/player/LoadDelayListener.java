/*
 * When an AsyncTask reports success, schedules a LoadDelayRunnable built around this listener to
 * run 100 ms later on the main looper. processTask then passes the stored effect task to
 * manager.processTask.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import obfuse.NPStringFog;

import async.AsyncTask;

import model.EffectTask;

import player.EffectManager;

/**
 * 加载延迟监听器
 * 
 * 实现AsyncTask回调接口，回调触发时：
 * - 记录日志，延迟100ms后在主线程执行后续处理
 */
public class LoadDelayListener implements AsyncTask.AsyncTaskCallback {
    /** 特效管理器引用 */
    private final EffectManager manager;
    /** 当前特效任务 */
    private final EffectTask task;

    /**
     * 构造函数
     * 
     * @param manager 特效管理器
     * @param task 特效任务
     */
    public LoadDelayListener(EffectManager manager, EffectTask task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public void onSuccess(AsyncTask task) {
        // this.task is the stored effect task, which is separate from the AsyncTask parameter that
        // shares the name task.
        Logger.info(NPStringFog.decode("") + this.task.getId());
        // ✅ 延迟100ms后在主线程执行
        new Handler(Looper.getMainLooper()).postDelayed(new LoadDelayRunnable(this),100);
    }

    /** 延迟结束：把任务交给特效管理器处理 */
    void processTask() {
        manager.processTask(task);
    }

}
