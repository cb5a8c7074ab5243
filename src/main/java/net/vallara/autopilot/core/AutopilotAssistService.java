package net.vallara.autopilot.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.vallara.autopilot.utils.Logger;

/**
 * Started by Autopilot.initialize when the host names no config file. With no config there is
 * nothing under test: the service only records that and stops.
 */
public class AutopilotAssistService extends Service {

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, AutopilotAssistService.class));
        } catch (RuntimeException e) {
            Logger.logError(context, "AutopilotAssistService not started: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("Autopilot started without a config file; no topic is under test.");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
