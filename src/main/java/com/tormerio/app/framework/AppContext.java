package com.tormerio.app.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tormerio.commons.utils.Preferences;

import java.util.List;

/**
 * The application base class of the maker's framework. It holds the application context for
 * code that has none at hand and records, per main-process start, the launch count and the
 * version code of the first launch.
 */
public class AppContext extends Application {

    private static final String LAUNCH_PREFS = "framework_launch_info";

    public static Context context;

    private static AppContext instance;

    private static LaunchInfo firstLaunchInfo = new LaunchInfo(0, 0);
    private static LaunchInfo launchInfo = new LaunchInfo(0, 0);

    public AppContext() {
        instance = this;
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (TextUtils.equals(getCurrentProcessName(), getPackageName())) {
            recordLaunch();
        }
    }

    /** The name of the process this code runs in; the package name for the main process. */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return getPackageName();
    }

    /** The launch count 1 with the version code that the app had when it was first launched. */
    public static LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    /** This launch: its 1-based count and the current version code. */
    public static LaunchInfo getLaunchInfo() {
        return launchInfo;
    }

    private void recordLaunch() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Preferences prefs = Preferences.get(this, LAUNCH_PREFS);
        int launchCount = prefs.getInt("launch_count", 0) + 1;
        prefs.putInt("launch_count", launchCount);
        if (!prefs.contains("first_version_code")) {
            prefs.putInt("first_version_code", versionCode);
        }
        firstLaunchInfo = new LaunchInfo(1, prefs.getInt("first_version_code", versionCode));
        launchInfo = new LaunchInfo(launchCount, versionCode);
    }

    public static class LaunchInfo {
        public final int launchCount;
        public final int appVersionCode;

        LaunchInfo(int launchCount, int appVersionCode) {
            this.launchCount = launchCount;
            this.appVersionCode = appVersionCode;
        }
    }
}
