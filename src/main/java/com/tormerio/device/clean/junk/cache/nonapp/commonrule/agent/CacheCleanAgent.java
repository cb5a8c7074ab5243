/*
 * Runs a single cache-clean pass through the junk service and relays its progress to one listener
 * on a handler. start flips running from false to true, binds the service and hands the request to
 * CleanServiceCallback. The service's events come back through CleanServiceListener into the
 * notify methods. running is the shared gate: progress notices are dropped unless it is true, and
 * whichever of notifyFinished or notifyError first flips it back to false posts the only terminal
 * notice for that run.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import android.content.Intent;
import android.os.Handler;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.CommonRuleCallbacks;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.service.JunkService;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheCleanAgent {
    private CommonRuleCallbacks.CleanListener cleanListener;
    private Handler handler;

    /**
     * Package-visible so the service callbacks can check whether the run is still live before
     * starting remote work.
     */
    final AtomicBoolean running = new AtomicBoolean(false);

    public boolean isRunning() {
        return running.get();
    }

    public void start(final List<HSCommonFileCache> fileCaches, CommonRuleCallbacks.CleanListener listener, Handler handler) {
        // compareAndSet lets only one run start at a time; a call made while running is ignored,
        // and its listener and handler are never stored.
        if (running.compareAndSet(false, true)) {
            cleanListener = listener;
            this.handler = HandlerUtils.getValidHandler(handler);

            final ServiceBinder connector = new ServiceBinder();
            connector.bind(new Intent(AppContext.getContext(), JunkService.class),
                    new CleanServiceCallback(this, connector, fileCaches));
        }
    }

    final void notifyStarted() {
        if (running.get()) {
            // The listener is read when the runnable executes, not when it is posted, so it is
            // whatever the field holds at that moment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cleanListener != null) {
                        cleanListener.onStarted();
                    }
                }
            });
        }
    }

    void notifyItemCleaned(final int progress, final int count, final HSCommonFileCache cache) {
        if (running.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cleanListener != null) {
                        cleanListener.onProgressUpdated(progress, count, cache);
                    }
                }
            });
        }
    }

    void notifyFinished(final List<HSCommonFileCache> cleanedFileCaches, final long timeConsumption) {
        // Listener and handler are captured before running flips, so a start() that slips in right
        // after the flip cannot redirect this run's success notice to the new run's listener.
        final CommonRuleCallbacks.CleanListener finishedListener = cleanListener;
        final Handler finishedHandler = handler;
        if (running.compareAndSet(true, false)) {
            finishedHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishedListener != null) {
                        finishedListener.onSucceeded(cleanedFileCaches, timeConsumption);
                        // Cleared inside the posted runnable after the callback, only when a
                        // listener was set and no new run has started.
                        if (!running.get()) {
                            handler = null;
                            cleanListener = null;
                        }
                    }
                }
            });
        }
    }

    void notifyError(final int code, final String message) {
        final CommonRuleCallbacks.CleanListener failedListener = cleanListener;
        final Handler failedHandler = handler;
        // Uses the same capture-then-flip order as notifyFinished; an error after success, or a
        // second error, finds running already false and posts nothing.
        if (running.compareAndSet(true, false)) {
            failedHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (failedListener != null) {
                        failedListener.onFailed(code, message);
                        if (!running.get()) {
                            handler = null;
                            cleanListener = null;
                        }
                    }
                }
            });
        }
    }
}
