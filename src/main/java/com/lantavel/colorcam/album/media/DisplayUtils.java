/*
 * Holds screen size, density and dpi in static fields that init fills, and converts between dp and
 * pixels with them. getInstance refuses to return until init has run, so callers such as the
 * spacing decorations fail at once if init was skipped. The conversion methods are static and read
 * density directly, falling back to 1 before init.
 */
package com.lantavel.colorcam.album.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class DisplayUtils {
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDensityDpi;
    public static float density = 1;

    private static boolean initialized = false;
    private static final DisplayUtils instance = new DisplayUtils();

    private DisplayUtils() {

    }

    public static final DisplayUtils getInstance() {
        if(!initialized) {
            throw new RuntimeException("DisplayUtils not initialized with a valid context.");
        }
        return instance;
    }

    /**
     * Get the rotation of the current screen.
     *
     * @return screen rotation, in degrees (0--360)
     */
    public static int getRotationDegrees()
    {
        WindowManager windowManager = (WindowManager)com.tormerio.app.framework.AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Reports 0 degrees when no window manager is available. Otherwise the 0..3 rotation index
        // is scaled by 90, so index 3 gives 270. This uses the application-wide context, not the
        // one passed to init.
        int rotation = 0;
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation(); // 0 to 3
        }
        return rotation * 90;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void init(Context context) {
        initialized = true;

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics on API 17 and later cover the full display, including areas used by system
        // bars. Older releases fall back to the usable area.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensityDpi = metrics.densityDpi;
        density = metrics.density;
    }

    public static int getViewScreenY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    public static int pxToDp(float px)
    {
        return (int)(px / density + 0.5f);
    }

    public static int dpToPx(float dp)
    {
        // Adding 0.5 rounds positive values to the nearest pixel. At density 2.75, 1 dp gives
        // 3.25, which truncates to 3 px.
        return (int)(dp * density + 0.5f);
    }
}
