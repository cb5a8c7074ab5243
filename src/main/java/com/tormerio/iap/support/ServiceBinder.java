/*
 * Wraps one bindService connection and turns its connect, disconnect and death events into
 * BinderListener callbacks delivered on a chosen handler's looper. The connected flag is flipped
 * by compare-and-set, so each connect is reported once and each disconnect once, whichever of
 * unbind, onServiceDisconnected or binderDied arrives first. Callers bind, use the binder in
 * onConnected, then unbind.
 */
package com.tormerio.iap.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceBinder {

    public interface BinderListener {
        void onConnected(IBinder binder);

        void onDisconnected();
    }

    private BinderListener listener;
    /**
     * Changed by compare-and-set in notifyConnected and notifyDisconnected, and set directly only
     * on the failure path in onServiceConnected.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private Handler callbackHandler;
    private IBinder binder;

    public void bind(Intent intent, BinderListener listener) {
        bindWithHandler(intent, listener, null);
    }

    public void bindWithHandler(Intent intent, BinderListener listener, Handler handler) {
        this.listener = listener;
        callbackHandler = IapUtils.resolveHandler(handler);

        // When already connected, notifyConnected finds the flag already true and reports nothing,
        // so binding again in that state produces no new onConnected.
        if (connected.get() && binder != null) {
            notifyConnected();
        } else {
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
            // serviceConnection.
            AppContext.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService is called even when the binder is gone, so a dead service is still released.
     * The disconnect notice is still attempted and does nothing if the binder never connected.
     */
    public void unbind() {
        try {
            if (serviceConnection != null) {
                AppContext.getContext().unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("LibIAP", "err:" + e.getMessage());
        }
        notifyDisconnected();
    }


    /**
     * binderDied runs on a binder thread rather than the callback looper; notifyDisconnected posts
     * the callback over to the callback looper.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            Logger.debug("LibIAP", "service died, thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Linking before storing the binder means a service that is already dead throws
                // here. The listener is then told of a disconnect instead.
                service.linkToDeath(deathRecipient, 0);
                binder = service;
                notifyConnected();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("LibIAP", "err:" + e);
                // The flag is set first so that notifyDisconnected's compare-and-set from true
                // succeeds; it then tries to unlink, clears binder and reports onDisconnected.
                // This is skipped when a binder from an earlier connection is still held.
                if (binder == null) {
                    binder = service;
                    connected.set(true);
                    notifyDisconnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("LibIAP", "ComponentName:" + name + " thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    /**
     * connected之后, notify listener.
     */
    private void notifyConnected() {
        // Only the false-to-true transition reports. The callback runs inline when already on the
        // callback looper and is posted otherwise; the posted runnable reads binder when it runs.
        if (connected.compareAndSet(false, true)) {
            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onConnected(binder);
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnected(binder);
                        }
                    }
                });
            }
        }
    }

    /**
     * disconnected之后, notify listener.
     */
    private void notifyDisconnected() {
        if (connected.compareAndSet(true, false)) {

            // unlinkToDeath throws if no death link was made, as on the failed-link path, and that
            // exception is ignored.
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception e) {
            }
            // Cleared before the callback so the next bind connects afresh.
            binder = null;

            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onDisconnected();
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                });
            }
        }
    }
}
