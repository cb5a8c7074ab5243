/*
 * Static helpers that read screen size, density, navigation and status bar heights, locale and
 * layout direction, mostly from the application context held by AppContext, plus small helpers for
 * installed packages, overlay permission, receiver unregistering and transparent system bars. The
 * no-argument size getters pass the application context to their Context overloads.
 * getScreenHeight below API 17 calls getNavigationBarSize, which falls back to
 * getNavigationBarHeight, which in turn asks hasNavigationBar. Only the display density is cached
 * between calls.
 */
package com.tormerio.keyboardutils.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.DeviceInfo;
import com.tormerio.feature.common.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class DisplayUtils {

    private static final String logTag = DisplayUtils.class.getSimpleName();

    /**
     * SDK level flags are computed once at class load, so later checks are plain field reads.
     */
    public static final boolean isBelowApi18 = Build.VERSION.SDK_INT < 18;
    public static final boolean isApi17Plus = Build.VERSION.SDK_INT >= 17;
    public static final boolean isApi18Plus = Build.VERSION.SDK_INT >= 18;
    public static final boolean isApi19Plus = Build.VERSION.SDK_INT >= 19;
    public static final boolean isApi21Plus = Build.VERSION.SDK_INT >= 21;
    public static final boolean isApi22Plus = Build.VERSION.SDK_INT >= 22;
    public static final boolean isApi23Plus = Build.VERSION.SDK_INT >= 23;
    public static final boolean isApi24Plus = Build.VERSION.SDK_INT >= 24;

    /**
     * Cached density scale; zero means not yet computed, and getDensity fills it on first use.
     */
    private static float density;

    /**
     * Rounds rather than truncates, e.g. 1.5 density × 15dp = 22.5, which becomes 23 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(getDensity() * dp);
    }

    public static float getDensity() {
        float density;
        if (DisplayUtils.density > 0) {
            density = DisplayUtils.density;
        } else {
            // densityDpi relative to the 160 dpi baseline, e.g. 480 dpi gives 3.0, so dpToPx(16)
            // returns 48.
            DisplayUtils.density = AppContext.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
            density = DisplayUtils.density;
        }
        return density;
    }

    public static int getScreenWidth(Context context) {
        // 1080 is returned unchanged when the context, window manager or display is missing.
        int screenWidth = 1080;
        if (null != context) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (null != wm) {
                Display display = wm.getDefaultDisplay();
                if (null != display) {
                    display.getMetrics(dm);
                    screenWidth = dm.widthPixels;
                }
            }
        }
        return screenWidth;
    }

    /** The screen width for the application context. */
    public static int getScreenWidth() {
        return getScreenWidth(AppContext.getContext());
    }

    /** The screen height for the application context. */
    public static int getScreenHeight() {
        return getScreenHeight(AppContext.getContext());
    }

    /** The default display of the application context's window manager. */
    public static Display getDisplay() {
        return ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static int getScreenHeight(Context context) {

        // 1920 is returned when the context is null; otherwise the resource metrics height is the
        // starting point.
        int height = 1920;
        if (context != null) {
            height = context.getResources().getDisplayMetrics().heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Point point = new Point();
                // getRealSize includes system decorations, so the taller of the two heights wins.
                windowManager.getDefaultDisplay().getRealSize(point);
                Logger.debug(logTag, "height == " + height + ", w == " + point.x + ", h == " + point.y);

                if (point.y > height) {
                    height = point.y;
                }

            } else {
                int navigationBarHeight = getNavigationBarSize(context);
                Logger.debug(logTag, "Layout h == " + height + ", navigationBarHeight == " + navigationBarHeight);

                // Adds the bar height only when that turns an uneven height into a multiple of
                // ten, e.g. 1184 + 96 = 1280 is accepted, while 1280 + 96 is not because 1280
                // already ends in zero.
                if (navigationBarHeight != 0 && height % 10 != 0 && (height + navigationBarHeight) % 10 == 0) {
                    height += navigationBarHeight;
                }
                Logger.debug(logTag, "height == " + height + ", navigationBarHeight == " + navigationBarHeight);
            }
        }
        return height;
    }

    @TargetApi(17)
    public static boolean isRtlLayout() {
        Resources resources = AppContext.getContext().getResources();
        // Below API 17 this is always false, because the SDK flag is checked before its result is
        // used.
        return isApi17Plus && resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static Locale getLocale(Context context) {

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later the first entry of the configuration's locale list is used; older
            // releases read the single locale field.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        // Falls back to the JVM default when the configuration gives no locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;

    }

    /**
     * Null or empty names return false without querying the package manager.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean installed = false;
        if (!TextUtils.isEmpty(packageName)) {
            PackageInfo packageInfo = null;
            try {
                PackageManager packageManager = AppContext.getContext().getPackageManager();
                // getPackageInfo throws for unknown packages; the catch leaves packageInfo null,
                // so the result is false.
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (Exception e) {
            }

            if (packageInfo != null) {
                installed = true;
            }
        }

        return installed;
    }

    @SuppressLint("NewApi")
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before M the method always grants; from M the system check is combined with a build
            // version code comparison.
            return Settings.canDrawOverlays(context) || DeviceInfo.getVersionCode() == 10;
        } else {
            return true;
        }
    }


    @SuppressWarnings("WeakerAccess")
    public static int getNavigationBarSize(Context context) {
        if (context != null) {
            // For an Activity on API 17+, the bar size is the gap between the real display height
            // and the usable height, e.g. 1920 − 1794 = 126.
            if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Activity activity = (Activity) context;

                {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int usableHeight = metrics.heightPixels;

                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    int realHeight = metrics.heightPixels;

                    if (realHeight > usableHeight) {
                        return realHeight - usableHeight;
                    } else {
                        return 0;
                    }
                }
            } else {
                // Any other context, or an older release, gets the framework dimension, which is 0
                // when hasNavigationBar says there is no bar.
                return getNavigationBarHeight(context);
            }
        }
        return 0;
    }

    @SuppressWarnings("WeakerAccess")
    public static int getNavigationBarHeight(Context context) {
        if (context != null) {
            Resources resources = context.getResources();
            if (!DisplayUtils.hasNavigationBar(context)) {

                Logger.info("no navbar");
            } else {
                // The portrait dimension is tried first; the landscape one is used only when the
                // portrait resource id is missing.
                int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    return resources.getDimensionPixelSize(id);
                }
                id = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                if (id > 0) {
                    return resources.getDimensionPixelSize(id);
                }
            }
        }
        return 0;
    }


    public static boolean hasNavigationBar(Context context) {
        // Starts as true, so a failed or skipped lookup still reports a bar unless a permanent
        // menu key is found.
        boolean hasNavigationBar = true;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = ReflectionUtils.findClass("android.os.SystemProperties");
                Method get = ReflectionUtils.findMethod(c, "get", String.class);
                get.setAccessible(true);
                // Reads the emulator override property through reflection; any failure lands in
                // the empty catch and keeps the default.
                String navBarOverride = (String) get.invoke(null, "qemu.hw.mainkeys");

                final Resources res = context.getResources();
                int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
                if (resourceId != 0) {
                    hasNavigationBar = res.getBoolean(resourceId);
                    // The "1" override only applies when the framework boolean resource exists.
                    if ("1".equals(navBarOverride)) {
                        hasNavigationBar = false;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        // A hardware menu key overrides every earlier result, on all API levels.
        if (viewConfig.hasPermanentMenuKey()) {
            hasNavigationBar = false;
        }
        return hasNavigationBar;
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver broadcastReceiver) {
        try {
            // Exceptions such as unregistering a receiver that was never registered are logged and
            // not rethrown.
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Logger.error(logTag, "Error unregistering broadcast receiver: " + broadcastReceiver + " at ");
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    public static void setTransparentSystemBars(Activity activity) {
        if (isApi21Plus) {
            Window window = activity.getWindow();

            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            // The layout flags let content extend under the status and navigation bars while
            // keeping stable insets.
            windowAttributes.systemUiVisibility |= (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);


            // Translucent flags would override the bar colours, so they are cleared before
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added, which the colour setters need to take
            // effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context != null) {
            // Reads the framework status bar dimension; 0 is returned for a null context or a
            // missing resource.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }
}
