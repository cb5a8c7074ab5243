/*
 * Hosts the memory binder in a started service. START_STICKY asks the system to recreate it after
 * it is killed, and every bind gets the same MemoryServiceImpl singleton. On creation it also
 * records whether the device has root access, but a stored flag limits that check to once.
 */
package com.tormerio.device.clean.memory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.device.clean.memory.process.RootUtils;
import com.tormerio.commons.utils.Logger;

public class MemoryService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("MemoryService.onCreate");
        if (!Preferences.create(AppContext.getContext(), "LIB_CLEAN_SINGLE_PROCESS_PREFS").getBoolean("HasLogDeviceRoot", false)){
            boolean isRooted = RootUtils.hasRootAccess();
            Logger.debug("isDeviceRooted:" + isRooted);
            EventLogger.logEvent("LibClean_DeviceRoot", "DeviceRoot", Boolean.toString(isRooted));
            Logger.debug("Log to flurry DeviceRoot:" + isRooted);
            // The flag is set only after the event is logged, so the root check and the event run
            // once for this preference store.
            Preferences.create(AppContext.getContext(), "LIB_CLEAN_SINGLE_PROCESS_PREFS").putBoolean("HasLogDeviceRoot", true);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("MemoryService.onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return MemoryServiceImpl.getInstance();
    }

}
