/*
 * Both methods take the application context from AppContext, so they work without an activity.
 */
package com.tormerio.keyboardutils.permission;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.tormerio.app.framework.AppContext;

/**
 * The usage-access permission (app usage statistics): whether the user granted it, and the system
 * screen where it is granted.
 */
public class UsageAccessHelper {

    public static boolean isUsageAccessGranted() {
        Context context = AppContext.getContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Without the app-ops service there is no way to check, so this reports not granted.
        if (appOps == null) {
            return false;
        }
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both read as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void requestUsageAccess() {
        Context context = AppContext.getContext();
        try {
            // NEW_TASK is required to start an activity from a non-activity context. On devices
            // without a usage-access screen, the general settings open instead.
            context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
