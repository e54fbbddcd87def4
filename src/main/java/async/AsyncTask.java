/*
 * Each execute call starts a new plain thread. onSuccess then runs on that same thread, not on the
 * caller's thread or the main thread.
 */
package async;

/**
 * Runs its work on a background thread, then reports success to its callback.
 */
public class AsyncTask {
    public interface AsyncTaskCallback {
        void onSuccess(AsyncTask task);
    }

    private final Runnable work;
    private final AsyncTaskCallback callback;

    public AsyncTask(Runnable work, AsyncTaskCallback callback) {
        this.work = work;
        this.callback = callback;
    }

    public void execute() {
        new Thread(() -> {
            // If work throws, the thread ends there and onSuccess is never called.
            work.run();
            callback.onSuccess(this);
        }).start();
    }
}
