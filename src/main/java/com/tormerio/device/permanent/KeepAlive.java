package com.tormerio.device.permanent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.AppContext;

/**
 * Keeps a long-lived service running for the app, so the process (and with it the app's
 * receivers) is restarted after the system kills it. Each process that calls start hands over its
 * listener; the service asks the listener of the process it runs in.
 */
public class KeepAlive {

    static PermanentService.PermanentServiceListener listener;
    static boolean restartWhenKilled;

    /**
     * @param startService      start the permanent service now
     * @param restartWhenKilled have the system recreate the service after its process was killed
     * @param serviceClass      the service to keep running; null for PermanentService
     * @param listener          gives the foreground notification (null: none) and hears the service's creation
     */
    public static void start(boolean startService, boolean restartWhenKilled,
                             Class<? extends Service> serviceClass,
                             PermanentService.PermanentServiceListener listener) {
        KeepAlive.listener = listener;
        KeepAlive.restartWhenKilled = restartWhenKilled;
        if (!startService) {
            return;
        }
        Context context = AppContext.getContext();
        try {
            context.startService(new Intent(context, serviceClass != null ? serviceClass : PermanentService.class));
        } catch (RuntimeException e) {
            // Background start limits (API 26+): the service comes up with the next foreground start.
            e.printStackTrace();
        }
    }
}
