/*
 * Measures how much memory apps use and broadcasts the results to any number of registered
 * listeners. start picks a filter, lists the apps on a worker thread, and submits one
 * MemoryStatTask per app to the MemoryServiceImpl executor. The callbacks count results and sum
 * sizes, and once every app has reported they sort the list and complete. Each notification is
 * first posted to the scanner's own handler, which walks the RemoteCallbackList and reposts the
 * callback to the handler each listener registered with. The first of completion or failure wins,
 * then calls release, which cancels tasks and kills the listener list.
 */
package com.tormerio.device.clean.memory.task;

import android.os.Handler;
import android.os.RemoteCallbackList;

import com.tormerio.commons.utils.Logger;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.IAppMemoryProcessListener;
import com.tormerio.device.clean.memory.MemoryServiceImpl;
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.device.common.async.BaseAsyncTask;
import com.tormerio.device.common.concurrent.CpuInfo;
import com.tormerio.device.common.utils.AppInfoUtils;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryScanner {
    /**
     * Tasks submitted in the current scan, kept so cancel can stop them. The copy-on-write list
     * allows iteration while the worker thread adds.
     */
    private final List<BaseAsyncTask> runningTasks = new CopyOnWriteArrayList<BaseAsyncTask>();
    /**
     * Listeners, each stored with its delivery Handler as the broadcast cookie. The list is
     * created once and killed by release.
     */
    private RemoteCallbackList<IAppMemoryProcessListener> listeners;
    /**
     * Handler that runs every broadcast. Each start replaces it.
     */
    private Handler handler;
    /**
     * Set by start and cleared by the first terminal notification, which is decided on the
     * handler's thread.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);

    public MemoryScanner() {

        listeners = new RemoteCallbackList<IAppMemoryProcessListener>();

    }

    public boolean isRunning() {
        return scanning.get();
    }

    public void start(boolean onlyRunningProcess, HSAppFilter filter) {
        if (scanning.compareAndSet(false, true)) {
            // The scanner takes no handler from the caller; listeners supply their own handlers
            // when they register.
            handler = HandlerUtils.obtainHandler((Handler) null);
            runningTasks.clear();

            Logger.debug("MemoryScan-------getCpuCoreCount:" + CpuInfo.getCoreCount() +
                "----Thread Core Pool Size:" + MemoryServiceImpl.getInstance()
                                                               .getExecutor()
                                                               .getCorePoolSize() +
                " Process.myPid():" + android.os.Process.myPid());

            // Queued before the worker thread starts, so the start broadcast precedes any progress
            // broadcast.
            notifyScanStarted();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AtomicLong TotalSize = new AtomicLong(0);
                        final AtomicInteger counter = new AtomicInteger(0);
                        final List<HSAppMemory> cleanedList = new ArrayList<HSAppMemory>();

                        // A null filter falls back to a default HSAppFilter. onlyRunningProcess
                        // then narrows it through toRunningProcessFilter.
                        HSAppFilter appFilter = filter;
                        if (appFilter == null) {
                            appFilter = new HSAppFilter();
                        }

                        if (onlyRunningProcess) {
                            appFilter = appFilter.toRunningProcessFilter();
                        }
                        // The listing runs on the worker thread, so start returns before the apps
                        // are known.
                        List<HSAppMemory> list = AppInfoUtils.getAppRunningInfoList(HSAppMemory.class, appFilter);

                        Logger.debug("MemoryScan getAppRunningInfoList:" + list.size());
                        final int total = list.size();
                        // When no app matches, the scan completes at once with an empty list and
                        // size 0.
                        if (total == 0) {
                            notifyCompleted(cleanedList, 0L);
                            Logger.debug("MemoryScan onSucceeded:" + cleanedList.size());
                            return;
                        }

                        for (HSAppMemory memory : list) {
                            // Stops submitting once a cancel or failure has cleared scanning.
                            if (!scanning.get()) {
                                Logger.debug("MemoryScan  onCanceled");
                                return;
                            }

                            MemoryStatTask task = new MemoryStatTask(
                                new BaseAsyncTask.Callback<Void, HSAppMemory>() {

                                    public void onVoidResult(Void result) {
                                    }

                                    @Override
                                    public void handleItem(HSAppMemory result) {
                                        // Null results count toward the total but add no size and
                                        // send no progress, so the index can jump. For example,
                                        // with four apps where the second result to arrive is
                                        // null, progress reads 1/4, 3/4, 4/4.
                                        counter.incrementAndGet();

                                        if (result != null) {
                                            TotalSize.addAndGet(result.getSize());
                                            cleanedList.add(result);
                                            notifyProgress(counter.get(), total, result);
                                            Logger.debug(counter.get() + "/" + total + " pkg:" + result.getPackageName() + " size:" + result.getSize());
                                        }
                                        // Only the callback that sees the count equal total sorts
                                        // and reports completion.
                                        if (counter.get() == total) {
                                            // largest size first
                                            Collections.sort(cleanedList,
                                                new Comparator<HSAppMemory>() {
                                                    @Override
                                                    public int compare(HSAppMemory lhs, HSAppMemory rhs) {
                                                        return HandlerUtils.compare(rhs.getSize(),
                                                            lhs.getSize());

                                                    }
                                                });
                                            Logger.debug("MemoryScan onSucceeded:" + cleanedList.size());

                                            // Every listener receives this same list object and
                                            // the summed size.
                                            notifyCompleted(cleanedList, TotalSize.get());

                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }

                                    @Override
                                    public void onFailed(int status, Exception errExcetion) {
                                        // One failed task ends the scan for every listener and
                                        // leads to release.
                                        notifyFailed(status, errExcetion.getMessage());
                                    }

                                    @Override
                                    public void onSuccess(Void result) {
                                        onVoidResult(result);

                                    }
                                });
                            // All tasks share the MemoryServiceImpl executor, whose core pool size
                            // is logged at start.
                            task.executeOnExecutor(MemoryServiceImpl.getInstance()
                                                                    .getExecutor(),
                                memory);

                            runningTasks.add(task);

                        }
                    } catch (Exception e) {

                        // An unexpected exception reports status 4 to listeners. When
                        // Logger.isDebugging() is true, it is also rethrown on the worker thread.
                        e.printStackTrace();
                        // 4: unknown failure
                        notifyFailed(4, e.getMessage());
                        Logger.debug("MemoryScan Exception:" + e.getMessage());
                        if (Logger.isDebugging())
                            throw e;
                    }
                }
            }).start();
        }
    }

    /**
     * Queues onError(1, "Canceled"), which is delivered only if the scan is still active when the
     * handler runs it. cancel(true) is called on each submitted task right away.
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

        runningTasks.clear();

    }

    public void registerListener(IAppMemoryProcessListener listner) {
        registerListener(listner, null);
    }

    /**
     * A null listener is ignored. The handler from HandlerUtils.obtainHandler is stored as this
     * listener's cookie and carries all of its callbacks. A listener added mid-scan gets only the
     * notifications broadcast after it joins.
     */
    public void registerListener(IAppMemoryProcessListener listner, Handler handler) {
        if (listner != null) {
            listeners.register(listner, HandlerUtils.obtainHandler(handler));
        }

    }

    /**
     * RemoteCallbackList.kill unregisters every listener and makes later register calls fail.
     * Completion and failure both call this, so after a scan ends the scanner reports to no one.
     */
    public void release() {
        cancel();

        listeners.kill();

    }

    /**
     * Unlike in the cleaner, scanning is checked when the runnable runs on the handler. Listeners
     * are told about the start through onFinished.
     */
    private void notifyScanStarted() {
        handler.post(new Runnable() {
            public void run() {
                if (scanning.get()) {
                    // beginBroadcast and finishBroadcast must be paired. Items and cookies can be
                    // read by index only between them, so each is copied into a final for the
                    // reposted runnable.
                    int i = listeners.beginBroadcast();
                    for (int k = 0; k < i; k++) {
                        // This local handler is the listener's own and hides the field. Listeners
                        // whose cookie is null are skipped.
                        final Handler handler = (Handler) (listeners.getBroadcastCookie(k));
                        final IAppMemoryProcessListener listener = listeners.getBroadcastItem(k);
                        if (handler != null) {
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
                    listeners.finishBroadcast();
                }
            }
        });
    }

    private void notifyProgress(final int index, final int total, final HSAppMemory appMemory) {

        // scanning is checked on the handler's thread, so progress queued before a cancel is
        // dropped if the cancel is handled first.
        handler.post(new Runnable() {
            public void run() {
                if (scanning.get()) {
                    int i = listeners.beginBroadcast();
                    for (int k = 0; k < i; k++) {
                        final Handler handler = (Handler) (listeners.getBroadcastCookie(k));
                        final IAppMemoryProcessListener listener = listeners.getBroadcastItem(k);
                        if (handler != null) {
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
                    listeners.finishBroadcast();
                }
            }
        });
    }

    private void notifyCompleted(final List<HSAppMemory> list, final long size) {
        handler.post(new Runnable() {
            public void run() {
                // compareAndSet on the handler's thread makes this exclusive with notifyFailed:
                // whichever runnable runs first broadcasts, and the other does nothing.
                if (scanning.compareAndSet(true, false)) {
                    int i = listeners.beginBroadcast();
                    for (int k = 0; k < i; k++) {
                        final Handler handler = (Handler) (listeners.getBroadcastCookie(k));
                        final IAppMemoryProcessListener listener = listeners.getBroadcastItem(k);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        try {
                                            listener.onCleaned(list, size);
                                        } catch (Exception e) {
                                            Logger.debug("exception:" + e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                    listeners.finishBroadcast();
                    // Runs after finishBroadcast, so the broadcast is closed before the list is
                    // killed. The cancel inside it queues a failure that finds scanning already
                    // false.
                    release();
                }
            }
        });
        // Called on every call to this method at queue time, whether or not the posted runnable
        // later wins.
        HandlerUtils.onTaskFinished();
    }

    private void notifyFailed(int error, final String msg) {
        final int errorCode = error;
        handler.post(new Runnable() {
            public void run() {
                if (scanning.compareAndSet(true, false)) {
                    // The code is mapped only when this failure actually ends the scan.
                    final int nError = mapErrorCode(errorCode);

                    int i = listeners.beginBroadcast();
                    for (int k = 0; k < i; k++) {
                        final Handler handler = (Handler) (listeners.getBroadcastCookie(k));
                        final IAppMemoryProcessListener listener = listeners.getBroadcastItem(k);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        try {
                                            listener.onError(nError, msg);
                                        } catch (Exception e) {
                                            Logger.debug("exception:" + e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                    listeners.finishBroadcast();
                    // Same order as in completion: close the broadcast first, then release.
                    release();
                }
            }
        });
        HandlerUtils.onTaskFinished();

    }

    // maps a task failure status to the error code reported to the listeners
    private int mapErrorCode(int status) {
        // Example: status 3 becomes 4, and a status outside 1 to 4, such as 0 or 7, becomes 0.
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
