package com.tormerio.device.permanent;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service KeepAlive keeps running (declared in its own process). It runs in the foreground
 * when the listener gives a notification, and is recreated after a kill when KeepAlive asked so.
 */
public class PermanentService extends Service {

    public interface PermanentServiceListener {
        Notification getForegroundNotification();

        int getNotificationId();

        void onServiceCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PermanentServiceListener listener = KeepAlive.listener;
        if (listener != null) {
            Notification notification = listener.getForegroundNotification();
            if (notification != null) {
                startForeground(listener.getNotificationId(), notification);
            }
            listener.onServiceCreate();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return KeepAlive.restartWhenKilled ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
