/*
 * Runs one memory clean of a given app list in MemoryService and reports it to a single
 * ScanListener on one Handler. start stores the callback and handler, binds the service and passes
 * cleanMemory a stub whose callbacks feed the dispatch methods. The running flag, set only from
 * false by start and cleared by the first finish or error, makes each run end with at most one
 * onCleaned or onError. Once that terminal callback runs, callback and handler are set to null, so
 * the next start must supply them again.
 */
package com.tormerio.device.clean.memory.agent;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.IAppMemoryProcessListener;
import com.tormerio.device.clean.memory.IMemoryService;
import com.tormerio.device.clean.memory.MemoryCleanManager;
import com.tormerio.device.clean.memory.MemoryService;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryCleanTask {

    /**
     * Set by an accepted start and cleared by the first terminal dispatch; start and progress
     * events are posted only while it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Replaced by each accepted start and nulled inside the terminal Runnable, together with
     * handler.
     */
    private MemoryCleanManager.ScanListener callback;
    private Handler handler;

    public boolean isRunning() {
        return running.get();
    }

    public void start(List<HSAppMemory> appMemories, boolean ignoreWhenLocked, MemoryCleanManager.ScanListener listener, Handler handler) {
        // A start during a running clean is ignored, including its app list, listener and handler.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        this.callback = listener;
        this.handler = HandlerUtils.getHandler(handler);
        final ServiceBinder connector = new ServiceBinder();
        connector.bind(new Intent(AppContext.getInstance(), MemoryService.class),
                new ServiceBinder.BinderListener() {

                    @Override
                    public void onConnected(IBinder binder) {
                        // Skips the clean when cancel ran before the service connected.
                        if (!running.get()) {
                            connector.unbind();
                            return;
                        }
                        try {
                            IAppMemoryProcessListener listener = new IAppMemoryProcessListener.Stub() {

                                @Override
                                public void onFinished() {
                                    // The service's onFinished reaches the callback as onStarted.
                                    notifyStarted();
                                }

                                @Override
                                public void onItemProcessed(int index, int size, HSAppMemory appMemory) {
                                    dispatchProgress(index, size, appMemory);
                                }

                                @Override
                                public void onCleaned(List<HSAppMemory> results, long size) {
                                    dispatchFinished(results, size);
                                    connector.unbind();
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    dispatchError(errCode, errMsg);
                                    connector.unbind();
                                }
                            };
                            IMemoryService memoryService = IMemoryService.Stub.asInterface(binder);
                            // Progress and the result come back through the stub on binder threads
                            // and are re-posted on handler.
                            memoryService.cleanMemory(appMemories, ignoreWhenLocked, listener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Error 4 carries the message of an exception from building the stub
                            // or calling cleanMemory; the message may be null.
                            dispatchError(4, e.getMessage());
                            connector.unbind();
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // A disconnect ends the run as error 5 and also releases the binding.
                        dispatchError(5, "Service Disconnected");
                        connector.unbind();
                    }
                });
    }

    public void cancel() {
        // Reports error 1 only if a clean is running, then binds separately to send stopClean and
        // unbinds in every outcome.
        dispatchError(1, "Canceled");
        final ServiceBinder connector = new ServiceBinder();
        connector.bind(new Intent(AppContext.getInstance(), MemoryService.class),
                new ServiceBinder.BinderListener() {

                    @Override
                    public void onConnected(IBinder binder) {
                        try {
                            IMemoryService memoryService = IMemoryService.Stub.asInterface(binder);
                            memoryService.stopClean();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        connector.unbind();
                    }

                    @Override
                    public void onDisconnected() {
                        connector.unbind();
                    }
                });
    }

    private void notifyStarted() {
        // Events that arrive after the run ended find running false and are not posted.
        if (running.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStarted();
                    }
                }
            });
        }
    }

    private void dispatchProgress(final int index, final int size, final HSAppMemory appMemory) {
        if (running.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onItemProcessed(index, size, appMemory);
                    }
                }
            });
        }
    }

    private void dispatchFinished(final List<HSAppMemory> results, final long size) {
        // Only the first of finish or error passes compareAndSet; e.g. after cancel reported error
        // 1, a late onCleaned is ignored.
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onCleaned(results, size);
                        // Nulling here, after the callback has run on the handler thread, releases
                        // the listener until a later start sets both again.
                        callback = null;
                        handler = null;
                    }
                }
            });
        }
    }

    private void dispatchError(final int errCode, final String errMsg) {
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                        callback = null;
                        handler = null;
                    }
                }
            });
        }
    }
}
