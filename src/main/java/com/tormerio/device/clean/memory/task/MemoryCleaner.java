/*
 * Runs one memory clean at a time. start copies the given apps, or, when none are given, lists the
 * running apps on a worker thread. It then submits one MemoryCleanTask per app to the
 * MemoryServiceImpl executor. Each task's callback counts results, sums sizes and reports
 * progress, and the run completes when the count reaches the number of apps. The running flag is
 * shared by start, cancel and the notify methods: it blocks overlapping starts, stops the submit
 * loop after a cancel, and lets only the first of completion or failure reach the single listener
 * on the handler chosen at start.
 */
package com.tormerio.device.clean.memory.task;

import android.os.Handler;

import com.tormerio.commons.utils.Logger;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.IAppMemoryProcessListener;
import com.tormerio.device.clean.memory.MemoryServiceImpl;
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.device.common.async.BaseAsyncTask;
import com.tormerio.device.common.utils.AppInfoUtils;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryCleaner {
    /**
     * Tasks submitted in the current run, kept so cancel can stop them. The copy-on-write list
     * lets cancel iterate while the worker thread is still adding.
     */
    private final List<BaseAsyncTask> runningTasks = new CopyOnWriteArrayList<BaseAsyncTask>();
    private IAppMemoryProcessListener listener;
    private Handler handler;
    /**
     * Apps for the current run. start fills it and the worker thread reads it.
     */
    private final List<HSAppMemory> memories = new ArrayList<HSAppMemory>();

    /**
     * True from a successful start until the first completion or failure. compareAndSet on it
     * decides which terminal notification is delivered.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Passes a null handler, so HandlerUtils.obtainHandler picks the handler.
     */
    public void start(List<HSAppMemory> list, boolean clear, IAppMemoryProcessListener listener) {
        start(list, clear, listener, null);
    }

    /**
     * A call made while a run is in progress does nothing, and its list and listener are ignored.
     * The list's elements are copied, so later changes by the caller do not affect this run.
     */
    public void start(List<HSAppMemory> list, boolean clear, IAppMemoryProcessListener listener, Handler handler) {
        if (running.compareAndSet(false, true)) {
            this.listener = listener;
            this.handler = HandlerUtils.obtainHandler(handler);
            memories.clear();
            if (list != null && list.size() > 0) {
                memories.addAll(list);
            }
            runningTasks.clear();

            // Posted before the worker thread exists, so on this handler the start notification is
            // queued ahead of any progress.
            notifyStarted();
            Logger.debug("MemoryClean-----------");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // A null or empty input list means every running app that a default
                    // HSAppFilter lets through.
                    if (memories.isEmpty()) {
                        memories.addAll(AppInfoUtils.getAppRunningInfoList(HSAppMemory.class, new HSAppFilter()));
                    }

                    int total = memories.size();
                    try {
                        // With nothing to clean, the run completes at once with an empty list and
                        // size 0, and no task is created.
                        if (total == 0) {
                            notifyCompleted(memories, 0);
                            Logger.debug("MemoryClean onCompleted");
                            return;
                        }

                        final AtomicLong TotalSize = new AtomicLong(0);
                        final AtomicInteger counter = new AtomicInteger(0);
                        final List<HSAppMemory> cleanedList = new ArrayList<HSAppMemory>();

                        for (HSAppMemory memory : memories) {
                            // Checked before each submit, so once cancel or a failure clears
                            // running, no more tasks are started.
                            if (!running.get()) {
                                Logger.debug("MemoryClean onCanceled");
                                return;
                            }
                            final int totalCount = total;

                            MemoryCleanTask task = new MemoryCleanTask(clear, new BaseAsyncTask.Callback<Void, HSAppMemory>() {

                                public void onVoidResult(Void result) {
                                }

                                @Override
                                public void handleItem(HSAppMemory result) {
                                    // Every result counts toward completion, including null ones,
                                    // so a null result does not stall the run. Only non-null
                                    // results add size and send progress. Example: with three apps
                                    // where one task returns null and the others report 10 and 20,
                                    // the listener gets two progress calls and then onCleaned with
                                    // two apps and 30.
                                    counter.incrementAndGet();
                                    if (result != null) {
                                        TotalSize.addAndGet(result.getSize());
                                        cleanedList.add(result);
                                        notifyProgress(counter.get(), totalCount, result);
                                        Logger.debug(counter.get() + "/" + totalCount + " pkg:" + result.getPackageName() + " size:" + TotalSize.get());
                                    }
                                    // Only the callback whose increment makes the count equal the
                                    // total sends completion.
                                    if (counter.get() == totalCount) {
                                        Logger.debug("MemoryClean onSucceeded:" + cleanedList.size());

                                        notifyCompleted(cleanedList, TotalSize.get());
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }

                                @Override
                                public void onFailed(int status, Exception errExcetion) {
                                    // A single failing task ends the whole run with onError. Later
                                    // results are then no longer reported because running is
                                    // false.
                                    notifyFailed(status, errExcetion.getMessage());
                                    Logger.debug("MemoryClean onFailed:" + status + " err:" + errExcetion.getMessage());

                                }

                                @Override
                                public void onSuccess(Void result) {
                                    onVoidResult(result);

                                }
                            });
                            // All tasks share the MemoryServiceImpl executor, so that executor
                            // decides how many clean at once.
                            task.executeOnExecutor(MemoryServiceImpl.getInstance().getExecutor(), memory);
                            runningTasks.add(task);

                        }
                    } catch (Exception e) {

                        // An unexpected exception on the worker thread ends the run with status 4.
                        // When Logger.isDebugging() is true, it is rethrown after the listener has
                        // been told.
                        e.printStackTrace();
                        // 4: unknown failure
                        notifyFailed(4, e.getMessage());
                        Logger.debug("MemoryClean Exception:" + e.getMessage());
                        if (Logger.isDebugging())
                            throw e;
                    }
                }
            }).start();

        }
    }

    /**
     * The listener gets onError(1, "Canceled") only if a run is active, because otherwise
     * notifyFailed's compareAndSet fails. Each submitted task gets cancel(true) either way.
     */
    public void cancel() {

        // 1: canceled
        notifyFailed(1, "Canceled");

        for (BaseAsyncTask task : runningTasks) {
            if (task != null) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                    Logger.debug("err:" + e.getMessage());
                    if (Logger.isDebugging())
                        throw e;

                }
            }
        }

        // Drops the task references. A new start clears the list as well.
        runningTasks.clear();
    }

    /**
     * Reports the start through the listener's onFinished. running is checked before posting, not
     * when the runnable runs.
     */
    private void notifyStarted() {
        if (running.get()) {
            handler.post(new Runnable() {
                public void run() {

                    if (listener != null) {
                        try {
                            listener.onFinished();
                        } catch (Exception e) {
                            Logger.debug("exception:" + e.getMessage());
                        }

                    }
                }
            });
        }

    }

    /**
     * index is the number of results received so far, including null ones, so it can skip values.
     * Nothing is posted once running is false.
     */
    private void notifyProgress(final int index, final int total, final HSAppMemory appMemory) {
        if (running.get()) {
            handler.post(new Runnable() {
                public void run() {

                    if (listener != null) {
                        try {
                            listener.onItemProcessed(index, total, appMemory);
                        } catch (Exception e) {
                            Logger.debug("exception:" + e.getMessage());
                        }

                    }
                }
            });
        }
    }

    /**
     * Only the caller that switches running from true to false posts, so completion and failure
     * exclude each other. listener and handler are cleared after onCleaned returns; if onCleaned
     * throws, they stay set.
     */
    private void notifyCompleted(final List<HSAppMemory> list, final long size) {
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                public void run() {

                    if (listener != null) {
                        try {
                            listener.onCleaned(list, size);
                            listener = null;
                            handler = null;
                        } catch (Exception e) {
                            Logger.debug("exception:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Like notifyCompleted, it posts only for the caller that ends the run. The mapped code is
     * computed even when nothing is posted.
     */
    private void notifyFailed(int error, final String msg) {
        final int nError = mapErrorCode(error);
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                public void run() {

                    if (listener != null) {
                        try {
                            listener.onError(nError, msg);
                            listener = null;
                            handler = null;
                        } catch (Exception e) {
                            Logger.debug("exception:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    // maps a task failure status to the error code reported to the listener
    private int mapErrorCode(int status) {
        // Example: status 3 becomes 4, and any status outside 1 to 4, such as 0 or 7, becomes 0.
        int error = 0;
        switch (status) {
            case 1:
                error = 1;
                break;
            case 2:
                error = 2;
                break;
            case 3:
            case 4:
                error = 4;
                break;
            default:
                break;
        }
        return error;
    }
}
