/*
 * Tied to one task. When the WebP drawable reports that its animation has finished, it logs the
 * task id and passes the manager and task to the static EffectManager.finishTask.
 */
package player;

import logging.Logger;

import model.EffectTask;

import webp.WebPDrawable;

/**
 * WebP动画播放结束监听：播放完所有循环后完成任务
 */
public class WebPFinishListener implements WebPDrawable.OnFinishedListener {
    private final EffectManager manager;
    private final EffectTask task;

    public WebPFinishListener(EffectManager manager, EffectTask task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public void onFinished() {
        Logger.debug("WebP animation finished: " + task.getTaskId());
        EffectManager.finishTask(manager, task);
    }
}
