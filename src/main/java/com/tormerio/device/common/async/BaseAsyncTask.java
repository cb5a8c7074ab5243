package com.tormerio.device.common.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A task whose doInBackground runs once on the given executor. Like AsyncTask, its callback is
 * called on the main thread, so the callbacks of many tasks never run at the same time: with
 * handleItem(result) and then onSuccess when it ends, onFailed(4, e) when it throws, onCancelled when
 * it was cancelled before it ended.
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
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            worker = Thread.currentThread();
            Runnable delivery;
            try {
                final Result result = cancelled ? null : doInBackground(params);
                if (cancelled) {
                    delivery = callback::onCancelled;
                } else {
                    delivery = () -> {
                        callback.handleItem(result);
                        callback.onSuccess(null);
                    };
                }
            } catch (final Exception e) {
                if (cancelled) {
                    delivery = callback::onCancelled;
                } else {
                    delivery = () -> callback.onFailed(STATUS_FAILED, e);
                }
            } finally {
                running = false;
                synchronized (this) {
                    worker = null;
                }
                if (cancelled) {
                    Thread.interrupted();
                }
            }
            mainHandler.post(delivery);
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        synchronized (this) {
            Thread thread = worker;
            if (mayInterruptIfRunning && thread != null) {
                thread.interrupt();
            }
        }
    }
}
