package com.tormerio.device.common.async;

import java.util.concurrent.Executor;

/**
 * A task whose doInBackground runs once on the given executor. Its callback is called on that
 * executor thread: with handleItem(result) and then onSuccess when it ends, onFailed(4, e) when it
 * throws, onCancelled when it was cancelled before it ended.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    public interface Callback<A, B> {
        void onSuccess(A result);

        void handleItem(B item);

        void onCancelled();

        void onFailed(int status, Exception e);
    }

    /** onFailed status: doInBackground threw. */
    public static final int STATUS_FAILED = 4;

    private final Callback<Progress, Result> callback;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile Thread worker;

    public BaseAsyncTask(Callback<Progress, Result> callback) {
        this.callback = callback;
    }

    protected abstract Result doInBackground(Params... params);

    /** True from execution until the task ends or is cancelled. */
    public boolean isRunning() {
        return running && !cancelled;
    }

    @SafeVarargs
    public final void executeOnExecutor(Executor executor, final Params... params) {
        running = true;
        executor.execute(() -> {
            worker = Thread.currentThread();
            try {
                Result result = cancelled ? null : doInBackground(params);
                if (cancelled) {
                    callback.onCancelled();
                } else {
                    callback.handleItem(result);
                    callback.onSuccess(null);
                }
            } catch (Exception e) {
                if (cancelled) {
                    callback.onCancelled();
                } else {
                    callback.onFailed(STATUS_FAILED, e);
                }
            } finally {
                running = false;
                worker = null;
            }
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
    }
}
