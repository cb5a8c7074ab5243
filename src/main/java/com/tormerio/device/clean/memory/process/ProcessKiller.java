/*
 * Stops an app's processes either through a root shell or through ActivityManager calls open to a
 * normal app. killApp picks the path; the root path sends one am force-stop command, while the
 * normal path kills background processes, tries a hidden force-stop below API 21 and then kills
 * each recorded pid.
 */
package com.tormerio.device.clean.memory.process;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Method;

public class ProcessKiller {
    /**
     * Fetched once when the class loads; killAppNormal fetches it again if it is null.
     */
    static ActivityManager activityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

    public static void killApp(HSAppMemory appMemory, boolean avoidRoot) {
        // hasRootAccess starts su on every call. avoidRoot, or root use switched off, skips that check entirely.
        if (avoidRoot || !RootUtils.isRootEnabled() || !RootUtils.hasRootAccess()) {
            killAppNormal(appMemory);
        } else {
            killAppRoot(appMemory);
        }
    }

    private static void killAppRoot(HSAppMemory appMemory) {
        String packageName = appMemory.getPackageName();
        String command;
        // Below API 17 the command has no user option; from API 17 on it targets the current user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            command = "am force-stop " + shellQuote(packageName);
        } else {
            command = "am force-stop --user current " + shellQuote(packageName);
        }
        // Only the outcome is logged; a failed root kill does not fall back to the normal path.
        boolean result = RootUtils.runAsRoot(command);
        Logger.log("killAppRoot:" + packageName + ", result: " + result);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * one literal word; e.g. a'b becomes 'a'\''b', and null becomes an empty quoted string.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void killAppNormal(HSAppMemory appMemory) {
        if (activityManager == null) {
            activityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        }
        activityManager.killBackgroundProcesses(appMemory.getPackageName());
        // The reflective force-stop is tried only below API 21; any failure, including a missing
        // method, is silently ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method forceStopPackage = activityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
                if (forceStopPackage != null) {
                    forceStopPackage.setAccessible(true);
                    forceStopPackage.invoke(activityManager, appMemory.getPackageName());
                }
            } catch (Exception ex) {
            }
        }
        try {
            // A null pid array skips this step, and pids of 0 are skipped.
            if (appMemory.getPids() != null) {
                for (int pid : appMemory.getPids()) {
                    if (pid != 0) {
                        android.os.Process.killProcess(pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
