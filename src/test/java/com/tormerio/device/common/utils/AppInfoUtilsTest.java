/*
 * Drives MemoryScanner over packages and running processes faked through Robolectric's package
 * manager and activity manager. It checks the per-app HSAppMemory records reported through the
 * IAppMemoryProcessListener callbacks. install adds a package with the given ApplicationInfo
 * flags, and process builds a running-process entry with an explicit package list. Each test sets
 * the process table, starts the scanner, then alternates sleeping and idling the main looper until
 * the listener reports. The first test covers which apps are kept and how a process shared by two
 * packages is split. The second covers sizes beyond the int range.
 */
package com.tormerio.device.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.CleanTestSupport;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.IAppMemoryProcessListener;
import com.tormerio.device.clean.memory.task.MemoryScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AppInfoUtilsTest {

    private static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, String... pkgs) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, pkgs);
        info.pkgList = pkgs;
        return info;
    }

    @Test
    public void memoryScanMeasuresRunningUserAppsButNotSystemAppsOrItself() throws Exception {
        install("com.example.game", 0);
        install("com.example.chat", 0);
        // FLAG_SYSTEM marks com.android.phone as a system app, which is expected to be missing
        // from the results.
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM);
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The test app's own process is listed as pid 100, so the results show that the scanner
        // leaves itself out.
        String self = AppContext.getContext().getPackageName();
        shadowOf(am).setProcesses(Arrays.asList(
                process(self, 100, self),
                process("com.example.game", 101, "com.example.game"),
                process("com.example.game:remote", 102, "com.example.game", "com.example.chat"),
                process("com.android.phone", 103, "com.android.phone")));

        List<String> apps = new ArrayList<>();
        List<String> events = new ArrayList<>();
        MemoryScanner scanner = new MemoryScanner();
        scanner.registerListener(new IAppMemoryProcessListener.Stub() {
            @Override
            public void onFinished() {
                // onFinished is expected exactly once and before onCleaned, so the event list
                // reads [started, done].
                events.add("started");
            }

            @Override
            public void onItemProcessed(int what, int total, HSAppMemory memory) {
            }

            @Override
            public void onCleaned(List<HSAppMemory> memories, long freedSize) {
                // Each record is flattened to one string with its pid, all its pids and the weight
                // per pid, so a single comparison checks all of them.
                for (HSAppMemory memory : memories) {
                    apps.add(memory.getPackageName() + " pid=" + memory.getPid() + " pids=" + Arrays.toString(memory.getPids())
                            + " weights=" + Arrays.toString(memory.getPidWeights()));
                }
                events.add("done");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                events.add("error " + errorCode);
            }
        });
        scanner.start(true, null);
        // The loop stops on "done", on any error entry, or after 100 passes of 20 ms.
        for (int i = 0; i < 100 && !events.contains("done") && !events.toString().contains("error"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[started, done]", events.toString());
        apps.sort(null);
        // game lists pid 101 alone, with weight 1.0, and shares pid 102 with chat, with weight 0.5
        // each. chat appears only in the shared process, and its pid is -1. Pid 100 (this app) and
        // pid 103 (the system app) are absent.
        assertEquals("[com.example.chat pid=-1 pids=[102] weights=[0.5], "
                + "com.example.game pid=101 pids=[101, 102] weights=[1.0, 0.5]]", apps.toString());
    }

    @Test
    @Config(shadows = CleanTestSupport.ShadowMemoryActivityManager.class)
    public void appUsingMoreThanTwoGigabytesIsReportedWithItsFullSize() throws Exception {
        install("com.example.game", 0);
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // the memory stand-in gives pid 5300 300 x 10 MB = 3000 MB, more bytes than an int holds
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.game", 5300, "com.example.game")));

        List<Long> sizes = new ArrayList<>();
        MemoryScanner scanner = new MemoryScanner();
        scanner.registerListener(new IAppMemoryProcessListener.Stub() {
            public void onFinished() { }
            public void onItemProcessed(int what, int total, HSAppMemory memory) { }
            public void onCleaned(List<HSAppMemory> memories, long freedSize) {
                // Both the record's size and the freedSize total are collected as longs, so they
                // can be compared with the expected byte count.
                sizes.add(memories.get(0).getSize());
                sizes.add(freedSize);
            }
            public void onError(int errorCode, String errorMessage) { }
        });
        scanner.start(true, null);
        for (int i = 0; i < 100 && sizes.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pid 5300 gives 300 × 10240 = 3,072,000 kB. Times 1024 that is 3,145,728,000 bytes, which
        // equals 3000L << 20 and is above Integer.MAX_VALUE (2,147,483,647). The values match only
        // if no step overflows an int.
        assertEquals(Arrays.asList(3000L << 20, 3000L << 20), sizes);
    }
}
