/*
 * Runs a memory scan in the bound MemoryService and relays its events to any number of registered
 * listeners, each on its own Handler. start binds the service and hands startScan a stub whose
 * callbacks feed the dispatch methods, which post work to every listener. The shared running flag
 * is set only from false by start and cleared by whichever of finish or error comes first, so each
 * run ends with at most one terminal callback per listener. Because a terminal dispatch also
 * clears the listener map, listeners must be added again for a later run.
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
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryCleanDispatcher {

    /**
     * Maps each listener to the Handler its callbacks are posted on; the concurrent map lets
     * binder threads iterate while callers add or remove. Adding the same listener twice keeps one
     * entry with the latest handler.
     */
    private final Map<MemoryCleanManager.CleanListener, Handler> listeners = new ConcurrentHashMap<>();
    /**
     * True from an accepted start until the first finish or error; every dispatch checks it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Keeps the stub passed to the service referenced for the whole scan.
     */
    private IAppMemoryProcessListener processListener;

    public boolean isRunning() {
        return running.get();
    }

    public void start(boolean ignoreSystemApp, boolean ignoreWhiteList, HSAppFilter filter) {
        // A start while a scan runs returns at once, so its filter arguments are dropped and the
        // existing run continues.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        final ServiceBinder connector = new ServiceBinder();
        connector.bind(new Intent(AppContext.getInstance(), MemoryService.class),
                new ServiceBinder.BinderListener() {

                    @Override
                    public void onConnected(IBinder binder) {
                        IMemoryService service = IMemoryService.Stub.asInterface(binder);
                        // cancel may have cleared running while the bind was pending; the
                        // connection is then released without starting a scan.
                        if (!running.get()) {
                            connector.unbind();
                            return;
                        }
                        try {
                            // Each callback arrives on a binder thread; the dispatch methods
                            // re-post to the listeners' handlers.
                            processListener = new IAppMemoryProcessListener.Stub() {

                                @Override
                                public void onFinished() {
                                    // The service's onFinished is relayed to scan listeners as
                                    // onStarted.
                                    notifyCleanStart();
                                }

                                @Override
                                public void onItemProcessed(int index, int size, HSAppMemory data) {
                                    dispatchProgress(index, size, data);
                                }

                                @Override
                                public void onCleaned(List<HSAppMemory> results, long size) {
                                    dispatchFinished(results, size);
                                    // Unbinding after the terminal dispatch ends this run's
                                    // connection; cancel uses a binding of its own.
                                    connector.unbind();
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    dispatchError(errCode, errMsg);
                                    connector.unbind();
                                }
                            };
                            service.startScan(ignoreSystemApp, ignoreWhiteList, filter, processListener);
                        } catch (Exception e) {
                            // A failure creating the stub or calling startScan ends the run as
                            // error 4 with the exception message, which may be null.
                            dispatchError(4, e.getMessage());
                            connector.unbind();
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // If running was already false, dispatchError drops this event.
                        dispatchError(5, "Service Disconnected");
                    }
                });
    }

    public void cancel() {
        // Ends the run first, so listeners get error 1 and later service callbacks find running
        // false and are ignored; when nothing is running this call reports nothing.
        dispatchError(1, "Canceled");
        // A fresh binding is made only to send stopScan, then released whether or not the call
        // succeeds.
        final ServiceBinder connector = new ServiceBinder();
        connector.bind(new Intent(AppContext.getInstance(), MemoryService.class),
                new ServiceBinder.BinderListener() {

                    @Override
                    public void onConnected(IBinder binder) {
                        try {
                            IMemoryService memoryService = IMemoryService.Stub.asInterface(binder);
                            memoryService.stopScan();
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

    /**
     * A null listener is ignored; HandlerUtils.getHandler decides which handler is stored.
     */
    public void addListener(MemoryCleanManager.CleanListener listener, Handler handler) {
        if (listener != null) {
            listeners.put(listener, HandlerUtils.getHandler(handler));
        }
    }

    public void removeListener(MemoryCleanManager.CleanListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) { // Cancel once no listener is left
                cancel();
            }
        }
    }

    /**
     * Drops every listener and cancels; when reached from dispatchFinished or dispatchError
     * running is already false, so cancel only sends stopScan.
     */
    public void clearListeners() {
        listeners.clear();
        cancel();
    }

    private void notifyCleanStart() {
        // Start and progress events go only to listeners that are ScanListeners; plain
        // CleanListeners receive only onCleaned or onError.
        if (running.get()) {
            for (final MemoryCleanManager.CleanListener listener : listeners.keySet()) {
                if (listener != null && listener instanceof MemoryCleanManager.ScanListener) {
                    final MemoryCleanManager.ScanListener scanListener = (MemoryCleanManager.ScanListener) listener;
                    // The handler is read again because a concurrent remove can make get return
                    // null during iteration.
                    Handler handler = listeners.get(listener);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanListener.onStarted();
                            }
                        });
                    }
                }
            }
        }
    }

    private void dispatchProgress(final int index, final int size, final HSAppMemory appMemory) {
        if (running.get()) {
            for (final MemoryCleanManager.CleanListener listener : listeners.keySet()) {
                if (listener != null && listener instanceof MemoryCleanManager.ScanListener) {
                    final MemoryCleanManager.ScanListener scanListener = (MemoryCleanManager.ScanListener) listener;
                    Handler handler = listeners.get(listener);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanListener.onItemProcessed(index, size, appMemory);
                            }
                        });
                    }
                }
            }
        }
    }

    private void dispatchFinished(final List<HSAppMemory> results, final long size) {
        // compareAndSet lets only one of finish or error win; e.g. after cancel already reported
        // error 1, a late onCleaned finds running false and is dropped.
        if (running.compareAndSet(true, false)) {
            for (final MemoryCleanManager.CleanListener listener : listeners.keySet()) {
                Handler handler = listeners.get(listener);
                if (handler != null) {
                    // Each Runnable captures its listener, so the clearListeners call below does
                    // not stop callbacks already posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCleaned(results, size);
                            }
                        }
                    });
                }
            }
            clearListeners();
        }
    }

    private void dispatchError(final int errCode, final String errMsg) {
        // Same single-winner rule as dispatchFinished; this class reports 1 on cancel, 4 on a
        // start failure and 5 on disconnect.
        if (running.compareAndSet(true, false)) {
            for (final MemoryCleanManager.CleanListener listener : listeners.keySet()) {
                Handler handler = listeners.get(listener);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(errCode, errMsg);
                            }
                        }
                    });
                }
            }
            clearListeners();
        }
    }
}
