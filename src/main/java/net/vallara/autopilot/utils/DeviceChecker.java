package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeviceChecker {

    /**
     * A test device is one running a debuggable build of the host app.
     */
    public static boolean isTestDevice(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
