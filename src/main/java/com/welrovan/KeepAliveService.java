package com.welrovan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service that keeps the app's process, and with it the lock screen's screen-off
 * receiver, alive while the lock screen waits for the next screen-off. LockScreenManager starts
 * it (startKeepAliveService) and stops it once the lock screen shows (stopKeepAlive).
 */
public class KeepAliveService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recreated by the system after the process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
