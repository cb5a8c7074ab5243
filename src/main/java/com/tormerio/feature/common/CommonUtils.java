/*
 * Static helpers for unrelated tasks: temperature and decimal conversion, splitting and joining
 * comma-separated text, counting days with a chosen day boundary, status bar setup, detecting
 * system packages, checking connectivity across API levels, drawing distinct random integers,
 * filtering double clicks, and toggling mobile data. The Wi-Fi and connectivity checks read system
 * services through AppContext's global context. isDoubleClick keeps the time of the last accepted
 * click in a static field, so every caller shares that state.
 */
package com.tormerio.feature.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.quatatro.lockscreen.LockerUtils;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class CommonUtils {
    /**
     * Uses the standard formula F = 1.8 × C + 32, so 25 °C gives 77 °F.
     */
    public static float celsiusToFahrenheit(float c) {
        return 1.8f * c + 32;
    }

    /**
     * Returns true only when the tag is enabled at VERBOSE level.
     */
    public static boolean isLoggable(String key) {
        return Log.isLoggable(key, Log.VERBOSE);
    }

    /**
     * Splits on commas and drops empty pieces, so "a,,b," gives [a, b] and "" gives an empty list.
     * Spaces around the items are kept.
     */
    public static List<String> splitToList(String text) {
        List<String> dataList = new ArrayList<>();
        String dataArray[] = text.split(",");
        for (String data : dataArray) {
            if (!data.isEmpty()) {
                dataList.add(data);
            }
        }
        return dataList;
    }

    /**
     * Reverses splitToList for lists with no empty or comma-containing entries: [a, b, c] becomes
     * "a,b,c", and an empty list becomes "".
     */
    public static String joinWithComma(List<String> stringList) {
        final String joined;

        // handle special cases
        if (stringList.isEmpty()) {
            joined = "";
        } else {
            StringBuilder buffer;
            final int len;
            int idx;

            // general case
            buffer = new StringBuilder(stringList.get(0));
            len = stringList.size();

            for (idx = 1; idx < len; idx++) {
                buffer.append(",").append(stringList.get(idx));
            }
            joined = buffer.toString();
        }

        return joined;
    }

    private static final Rect tempRect = new Rect();
    private static final DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG);
    private static final Pattern trimPattern = Pattern.compile("^[\\s|\\p{javaSpaceChar}]*(.*)[\\s|\\p{javaSpaceChar}]*$");

    public static boolean isWifiEnabled() {
        WifiManager manager =
                (WifiManager)AppContext.getContext().getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    public static int daysBetween(long fromTime, long toTime) {
        return daysBetween(fromTime, toTime, 0);
    }

    /**
     * Both times are moved to the start of their logical day, then the absolute difference is
     * divided by 86,400,000 ms and rounded. The order of the arguments therefore does not matter,
     * and a 23-hour or 25-hour day still counts as one day. For example, with boundary 4, times of
     * 03:00 and 05:00 on the 2nd map to the 1st and the 2nd, which gives 1.
     */
    public static int daysBetween(long fromTime, long toTime, int boundaryHourOfDay) {
        Calendar f = startOfDay(fromTime, boundaryHourOfDay);
        Calendar t = startOfDay(toTime, boundaryHourOfDay);
        // one day in milliseconds
        return (int) Math.round(Math.abs(f.getTimeInMillis() - t.getTimeInMillis()) / 86400000.0);
    }

    /**
     * A time earlier than boundaryHourOfDay belongs to the previous day. The result is local
     * midnight of the chosen day in the default time zone, and with boundary 0 no time is ever
     * moved back.
     */
    private static Calendar startOfDay(long time, int boundaryHourOfDay) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time);
        if (calendar.get(Calendar.HOUR_OF_DAY) < boundaryHourOfDay) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static boolean isNightTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Night runs from 23:00 through 05:59 local time.
        return 6 > hour || hour >= 23;
    }

    private static int[] debugColors = {0xffff0000, 0xff00ff00, 0xff0000ff};
    private static int colorIndex = 0;

    /**
     * Unlike the ActionBarHelper version, this lets content lay out under both the status bar and
     * the navigation bar, and it makes the status bar fully transparent instead of white.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransparentStatusBar(Activity activity) {
        if (DisplayUtils.isApi21Plus) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams mFlags = window.getAttributes();
            mFlags.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static Bitmap createEmptyBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Packages of Google, Android and android processes count as system packages.
     * Returns false if the application info cannot be read.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        // Null and empty names never count as system packages. The name check uses contains, so a
        // name holding any of the three fragments anywhere returns true without asking the package
        // manager.
        if (packageName == null || "".equals(packageName)) {
            return false;
        } else {
            if (packageName.contains("com.google")
                    || packageName.contains("com.android")
                    || packageName.contains("android.process")) {
                return true;
            }
            // Any other name falls back to the installed app's FLAG_SYSTEM bit. If the package is
            // not installed, the lookup throws and the method returns false.
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * targetNetworkType is a ConnectivityManager TYPE_* constant, or -1 to accept a connected
     * network of any type.
     */
    public static boolean isNetworkConnected(int targetNetworkType) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // getAllNetworks needs API 21, so older versions use getAllNetworkInfo instead.
        if (DisplayUtils.isApi21Plus) {
            return hasConnectedNetwork(connectivityManager, targetNetworkType);
        } else {
            return hasConnectedNetworkLegacy(connectivityManager, targetNetworkType);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasConnectedNetwork(ConnectivityManager cm, int targetNetworkType) {
        // Any exception from the connectivity service is printed and treated as no matching
        // connection.
        try {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) {
                return false;
            }

            for (Network nw : networks) {
                NetworkInfo info = cm.getNetworkInfo(nw);
                if (info != null && info.getState() != null) {
                    if (isNetworkMatch(info, targetNetworkType)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean hasConnectedNetworkLegacy(ConnectivityManager cm, int targetNetworkType) {
        NetworkInfo[] networkInfos = null;
        try {
            networkInfos = cm.getAllNetworkInfo();
            if (networkInfos == null) {
                return false;
            }

            for (NetworkInfo info : networkInfos) {
                if (info.getState() != null) {
                    if (isNetworkMatch(info, targetNetworkType)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A network matches only when it is fully connected, not merely connecting. For example, a
     * target of TYPE_WIFI with only mobile data connected gives false.
     */
    private static boolean isNetworkMatch(NetworkInfo networkInfo, int targetNetworkType) {
        final boolean typeMatch = targetNetworkType == -1 || networkInfo.getType() == targetNetworkType;
        final boolean stateMatch = networkInfo.isConnected();
        return typeMatch && stateMatch;
    }

    /**
     * Returns count distinct values from [start, end) in random order. It returns null when end <=
     * start or when count is larger than end - start. For example, (0, 5, 3) might give {4, 0, 2}.
     * The whole range is listed and shuffled, so memory grows with end - start.
     */
    public static int[] randomInts(int start, int end, int count) {
        if (count > end - start || end <= start) {
            return null;
        }

        List<Integer> lists = new ArrayList<>();
        for (int i = start; i < end; i++) {
            lists.add(i);
        }

        Collections.shuffle(lists);

        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = lists.get(i);
        }

        return result;
    }

    public static double roundToTwoDecimals(double d) {
        BigDecimal bigDecimal = BigDecimal.valueOf(d);
        // BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 rounds
        // half-up to 2.68 rather than to 2.67, which its exact binary value would give.
        BigDecimal result = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return result.doubleValue();
    }

    private static final int[] tempLocation = new int[2];
    private static final int[] tempPosition = new int[2];

    private static long lastClickTime = 0;

    /**
     * Returns true when called within 500 ms of the last accepted click. A call reported as a
     * double click does not update lastClickTime. For example, clicks at 0, 300 and 600 ms are
     * accepted, rejected and accepted.
     */
    public static boolean isDoubleClick() {
        boolean doubleClick;
        long duration;
        long currentTime = SystemClock.elapsedRealtime();
        duration = currentTime - lastClickTime;

        if (0 < duration && duration < 500) {
            doubleClick = true;
        } else {
            lastClickTime = currentTime;
            doubleClick = false;
        }
        return doubleClick;
    }

    /**
     * Returns null if the package is not installed or its icon cannot be loaded.
     */
    public static Drawable getAppIcon(String pkg) {
        Drawable icon = null;
        try {
            icon = AppContext.getContext().getPackageManager().
                    getApplicationIcon(pkg);
        } catch (Exception e) {
        }
        return icon;
    }

    /**
     * 设置数据连接开关状态，开启wifi/没有 CHANGE_NETWORK_STATE 权限 时返回 false
     * @return true 表示执行过程正常
     */
    public static boolean setMobileDataEnabled(Context context, boolean enabled) {
        if (DeviceQuirks.restrictMobileData && isWifiEnabled()) {
            return false;
        } else if (!LockerUtils.hasPermission(Manifest.permission.CHANGE_NETWORK_STATE)) {
            return false;
        }

        // setMobileDataEnabled is not a public ConnectivityManager method, so it is looked up by
        // reflection. If the method is missing or throws, the result is false instead of an
        // exception.
        try {
            final ConnectivityManager conman =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            conman.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(conman, enabled);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Set once when the class loads, from whether the launcher_force_rotate tag is loggable at
     * VERBOSE.
     */
    private static boolean forceRotate = CommonUtils.isLoggable("launcher_force_rotate");
}
