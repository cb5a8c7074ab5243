/*
 * Measures one app's memory and start time as a background task. computeMemory takes the first
 * HSAppMemory and, while the task is running, fills in its size from the weighted PSS of its
 * processes. It then fills in the start time from the starttime field of /proc/<pid>/stat divided
 * by clock ticks per second, and returns the same object. The tick rate comes from Os.sysconf, or,
 * on older platforms, from a reflected libcore method cached in static state.
 */
package com.tormerio.device.clean.memory.task;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.system.Os;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.common.async.BaseAsyncTask;
import com.tormerio.commons.utils.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MemoryStatTask extends BaseAsyncTask<HSAppMemory, Void, HSAppMemory> {
    public MemoryStatTask(Callback<Void, HSAppMemory> callback) {
        super(callback);
    }

    @Override
    protected HSAppMemory doInBackground(HSAppMemory... params) {
        return computeMemory(params);
    }
    protected HSAppMemory computeMemory(HSAppMemory... params) {
        HSAppMemory hsAppMemory = null;
        if (params != null && params.length > 0) {
            hsAppMemory = params[0];
        }
        // The work is skipped when isRunning() is false or there is no app. Exceptions are printed
        // and swallowed, so the object is still returned with whatever fields were set before the
        // failure.
        if (isRunning() && hsAppMemory != null) {
            try {
                computeAppSize(hsAppMemory);
                computeStartTime(hsAppMemory);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hsAppMemory;
    }

    /**
     * compute the app size from the weighted PSS of its processes
     */
    private HSAppMemory computeAppSize(HSAppMemory hsAppMemory) {
        ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        // pidWeights must have at least as many entries as pids.
        int[] pids = hsAppMemory.getPids();// support muilt pid
        double[] pidWeights = hsAppMemory.getPidWeights();
        int totalMemory = 0;
        String pidsText = "";
        String weightsText = "";
        for (int i = 0; i < pids.length; i++) {

            Debug.MemoryInfo[] procMemInfo = activityManager.getProcessMemoryInfo(new int[] {
                pids[i]
            });

            // getTotalPss is in kilobytes. Each weighted value is added and the sum truncated to
            // int at every step. Example: pids 100 and 200 with weights 1.0 and 0.5 and PSS 30000
            // and 10000 give 30000 + 5000 = 35000.
            totalMemory = (int) (procMemInfo[0].getTotalPss() * pidWeights[i] + totalMemory);
            pidsText = pidsText + pids[i] + ",";
            weightsText = weightsText + pidWeights[i] + ",";
        }
        Logger.debug("memoryApp:" + hsAppMemory.getPackageName() + " pid[" + pidsText + "]" + " pidMemoryWeight[" + weightsText + "]");
        // Converts kilobytes to bytes: 35000 becomes 35,840,000.
        hsAppMemory.setSize(totalMemory * 1024L);
        return hsAppMemory;
    }

    private HSAppMemory computeStartTime(HSAppMemory hsAppMemory) {

        // 1、读取进程的启动时间（开机后的时钟节拍数）
        int pid = hsAppMemory.getPid();
        if (pid == -1) {// no main pid, fall back to the first one
            int[] pids = hsAppMemory.getPids();
            if (pids != null && pids.length > 0) {
                pid = pids[0];
            }
        }
        // Yields -1 when the stat file cannot be read or has no line with enough fields.
        long processTime = readProcessStartTicks(pid);
        // 2、获取每秒的时钟节拍数
        long clockTicks = getClockTicks();
        // If pid is still -1, the stat read fails and this path sets -1.
        if (processTime < 0 || clockTicks <= 0) {
            hsAppMemory.setStartTime(-1L); // 获取失败，返回-1
            return hsAppMemory;
        }
        // Converts ticks since boot to milliseconds: 12345 ticks at 100 per second gives 123450.
        // Multiplying before dividing keeps the fraction of a second.
        long time = processTime * 1000L / clockTicks;
        hsAppMemory.setStartTime(time);
        return hsAppMemory;
    }

    /**
     * Libcore os instance shared by every task. It is set once, under findOsMethod's lock.
     */
    private static Object osObject = null;

    private static long getClockTicks() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0 and new
            return Os.sysconf(6);// _SC_CLK_TCK
        } else {
            // Before API 21, the same sysconf call goes through reflection. The result is -1 when
            // the method is not found or the call throws.
            final Method sysConfMethod = findOsMethod("sysconf");
            if (sysConfMethod == null) {
                return -1;
            }
            long clockTicks = -1;
            try {
                clockTicks = ((Long) (sysConfMethod.invoke(osObject, 6))).longValue(); // _SC_CLK_TCK
            } catch (final Throwable e) {
                /* ignore */}
            return clockTicks;
        }
    }

    /**
     * Methods found so far, keyed by name. Its monitor also guards the loading of osObject.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>();

    private static Method findOsMethod(final String name) {
        synchronized (methodCache) {
            Method ret = methodCache.get(name);
            // On a miss, osObject is read from Libcore's static os field and its public methods
            // are searched for the first with this name. Any failure returns null without caching,
            // so the next call retries.
            if (ret == null) {
                Method method = null;
                try {
                    if (osObject == null) {
                        final Field fld = Class.forName("libcore.io.Libcore")
                                               .getDeclaredField("os");
                        fld.setAccessible(true);
                        osObject = fld.get(null);
                    }
                    if (osObject == null) {
                        return null;
                    }
                    for (final Method m : osObject.getClass()
                                                  .getMethods()) {
                        if (name.equals(m.getName())) {
                            method = m;
                            break;
                        }
                    }
                    if (method == null) {
                        return null;
                    }
                } catch (final Exception e) {
                    return null;
                }
                // If setAccessible or caching throws, the method is still returned but not cached.
                try {
                    method.setAccessible(true);
                    methodCache.put(name, method);
                } catch (final Exception e) {
                    return method;
                }
                ret = method;
            }
            return ret;
        }
    }

    /**
     * Any read or parse error is printed and leaves the last value found, or -1. A pid whose stat
     * file does not exist, such as -1, therefore gives -1.
     */
    private static long readProcessStartTicks(final int pid) {

        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        long startTicks = -1;

        try {
            inputStream = new FileInputStream("/proc/" + pid + "/stat");
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);

            // Each line is trimmed and split on single spaces. The last line with enough fields
            // sets the result.
            for (String readLine = reader.readLine(); readLine != null; readLine = reader.readLine()) {
                readLine = readLine.trim();
                final String[] array = readLine.split(" ");
                // field 22 of /proc/<pid>/stat (starttime, in clock ticks)
                if (array.length >= 22) {
                    startTicks = Long.valueOf(array[21]);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Each of the three streams is closed in its own try, so a failed close does not skip
            // the others.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception ex1) {
                    ex1.printStackTrace();
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Exception ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        return startTicks;
    }

}
