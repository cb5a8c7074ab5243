/*
 * Runs a shared cache scan in the junk service and broadcasts its progress to any number of
 * observers, each on its own handler. start gates on running and hands the request to
 * ScanServiceCallback, whose ScanServiceListener feeds the notify methods. notifyCompleted and
 * notifyError flip running back to false, post the terminal notice to every observer, then call
 * stop. stop asks the service to cancel its scan and clears all observers. Removing the last
 * observer also cancels the scan.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.junk.IJunkService;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.CommonRuleCallbacks;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheScanListener;
import com.tormerio.device.clean.junk.service.JunkService;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheScanAgent {
    /**
     * ConcurrentHashMap lets observers be added or removed while a notify method iterates the
     * keys, without a ConcurrentModificationException.
     */
    private final Map<CommonRuleCallbacks.ScanObserver, Handler> listeners = new ConcurrentHashMap<>();

    final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by ScanServiceCallback to the listener handed to the service for the current scan.
     */
    ICommonFileCacheScanListener scanListener;

    public boolean isRunning() {
        return running.get();
    }

    public void start(final boolean isQuickScan, final List<String> requestGroups, final long scanPeriod) {
        if (running.compareAndSet(false, true)) {
            final ServiceBinder connector = new ServiceBinder();
            connector.bind(new Intent(AppContext.getContext(), JunkService.class),
                    new ScanServiceCallback(this, connector, isQuickScan, requestGroups, scanPeriod));
        }
    }

    public void cancel() {
        // notifyError only acts while running, so canceling an idle agent posts nothing, but the
        // service is still asked to cancel below.
        notifyError(1, "Canceled");
        final ServiceBinder connector = new ServiceBinder();
        // A separate short-lived binding is used just to send the cancel request; it is unbound
        // after the call or on disconnect.
        connector.bind(new Intent(AppContext.getContext(), JunkService.class),
                new ServiceBinder.BinderListener() {
                    @Override
                    public void onConnected(IBinder service) {
                        try {
                            IJunkService.Stub.asInterface(service).cancelCommonFileCacheScan();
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

    public void addListener(CommonRuleCallbacks.ScanObserver observer, Handler handler) {
        if (observer != null) {
            // Adding the same observer again replaces its handler, since the observer is the map
            // key.
            listeners.put(observer, HandlerUtils.getValidHandler(handler));
        }
    }

    public void removeListener(CommonRuleCallbacks.ScanObserver observer) {
        if (observer != null) {
            listeners.remove(observer);
            // Cancels once nobody is left to hear results; this also runs when the removed
            // observer was never registered and the map was already empty.
            if (listeners.isEmpty()) {
                cancel();
            }
        }
    }

    public void stop() {
        cancel();
        listeners.clear();
    }

    final void notifyScanStarted() {
        if (running.get()) {
            for (final CommonRuleCallbacks.ScanObserver observer : listeners.keySet()) {
                // The handler is looked up again because the observer may have been removed since
                // the key set was read; a null means it is gone, and it is skipped.
                final Handler handler = listeners.get(observer);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onStarted();
                        }
                    });
                }
            }
        }
    }

    void notifyItemFound(final int progress, final int count, final HSCommonFileCache cache) {
        if (running.get()) {
            for (final CommonRuleCallbacks.ScanObserver observer : listeners.keySet()) {
                final Handler handler = listeners.get(observer);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onProgressUpdated(progress, count, cache);
                        }
                    });
                }
            }
        }
    }

    void notifyCompleted(final Map<String, List<HSCommonFileCache>> resultsByGroup, final long duration) {
        if (running.compareAndSet(true, false)) {
            for (final CommonRuleCallbacks.ScanObserver observer : listeners.keySet()) {
                final Handler handler = listeners.get(observer);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (observer != null) {
                                observer.onSucceeded(resultsByGroup, duration);
                            }
                        }
                    });
                }
            }
            // stop runs after posting; each runnable already holds its observer, so clearing the
            // map does not drop them. Because running is now false, stop's cancel posts no error
            // but still sends the service a cancel request.
            stop();
        }
    }

    void notifyError(final int code, final String message) {
        if (running.compareAndSet(true, false)) {
            for (final CommonRuleCallbacks.ScanObserver observer : listeners.keySet()) {
                final Handler handler = listeners.get(observer);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (observer != null) {
                                observer.onFailed(code, message);
                            }
                        }
                    });
                }
            }
            stop();
        }
    }
}
