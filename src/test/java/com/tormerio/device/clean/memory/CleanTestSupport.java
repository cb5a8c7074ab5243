package com.tormerio.device.clean.memory;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Looper;
import android.widget.ListView;

import com.lantavel.colorcam.DebugActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test setup for the clean jobs: installed running apps, bound services, waiting on the main looper. */
public class CleanTestSupport {

    /** Robolectric's activity manager, which also answers the memory (PSS) of a process: pid 5001 uses 10 MB, 5002 20 MB, ... */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = pssKb(pids[i]);
            }
            return infos;
        }
    }

    /** The PSS in kB that ShadowMemoryActivityManager gives the process. */
    public static int pssKb(int pid) {
        return (pid - 5000) * 10240;
    }

    /** Installs each package (label = the part after the last dot) and runs it in its own process, pids 5001, 5002, ... */
    public static void installRunningApps(String... packageNames) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        int pid = 5000;
        for (String packageName : packageNames) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageName;
            packageInfo.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
            processes.add(new ActivityManager.RunningAppProcessInfo(packageName, ++pid, new String[]{packageName}));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /** Lets bindService(new Intent(context, serviceClass)) deliver the service's binder. */
    public static void bindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                Robolectric.setupService(serviceClass).onBind(intent));
    }

    /** Taps the row of the debug screen (0 battery, 1 boost, 2 CPU cooler) and gives the intent it starts. */
    public static Intent openFromDebugScreen(int row) {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView list = debug.findViewById(com.lantavel.colorcam.R.id.list_view);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
