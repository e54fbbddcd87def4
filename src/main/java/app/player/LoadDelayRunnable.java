/*
 * Wraps a LoadDelayListener so its pending work can be posted as a Runnable; run only calls
 * processTask.
 */
package app.player;

/**
 * 加载延迟任务：LoadDelayListener 在回调后延迟100ms于主线程执行，把任务交给特效管理器
 */
public class LoadDelayRunnable implements Runnable {
    private final LoadDelayListener listener;

    public LoadDelayRunnable(LoadDelayListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.processTask();
    }
}
