/*
 * Builds the list of running apps for a memory scan from the system's running processes and,
 * unless the filter asks for running processes only, its running services. getAppRunningInfoList
 * walks both lists and passes each package to getOrCreate. getOrCreate applies the filter and
 * keeps one entry per package in an insertion-ordered map, so every later process of a package is
 * added to the entry made first.
 */
package com.tormerio.device.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.common.HSAppFilter;
import com.tormerio.device.common.HSAppRunningInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppInfoUtils {

    /**
     * The running apps that pass the filter, one entry per package, in the order the system lists
     * their processes (then services). Each entry is made with the class's (String) constructor.
     */
    public static <T extends HSAppRunningInfo> List<T> getAppRunningInfoList(Class<T> cls, HSAppFilter filter) {
        Context context = AppContext.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, T> apps = new LinkedHashMap<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process with no package list is counted as belonging to the package that has
                // the process's name.
                String[] packages = process.pkgList != null && process.pkgList.length > 0
                        ? process.pkgList : new String[]{process.processName};
                for (String pkg : packages) {
                    T app = getOrCreate(apps, cls, pkg, filter, context);
                    if (app != null) {
                        // Each of n packages sharing the process gets weight 1/n, e.g. 0.5 each
                        // for two. The process counts as the main one only for the package whose
                        // name equals the process name.
                        app.addProcess(process.pid, 1.0 / packages.length, pkg.equals(process.processName));
                    }
                }
            }
        }
        if (!filter.isRunningProcessOnly()) {
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    String pkg = service.service.getPackageName();
                    // Only packages with no entry yet are taken. A service-only app therefore gets
                    // the pid of its first listed service, and an app already found among the
                    // processes gets no service pids.
                    if (service.pid > 0 && !apps.containsKey(pkg)) {
                        T app = getOrCreate(apps, cls, pkg, filter, context);
                        if (app != null) {
                            app.addProcess(service.pid, 1.0, pkg.equals(service.process));
                        }
                    }
                }
            }
        }
        return new ArrayList<>(apps.values());
    }

    private static <T extends HSAppRunningInfo> T getOrCreate(Map<String, T> apps, Class<T> cls, String pkg,
                                                             HSAppFilter filter, Context context) {
        // A package the filter rejects is not stored, so it is checked again each time it appears.
        T app = apps.get(pkg);
        if (app == null && filter.accepts(context, pkg)) {
            try {
                app = cls.getConstructor(String.class).newInstance(pkg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(cls + " needs a public (String) constructor", e);
            }
            apps.put(pkg, app);
        }
        return app;
    }
}
