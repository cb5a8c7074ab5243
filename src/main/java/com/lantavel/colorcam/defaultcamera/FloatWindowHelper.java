/*
 * Adds a view as an overlay window when the app may draw over other apps. Otherwise it falls back
 * to the window manager of the Activity that owns the view, using the application window type. The
 * addedToActivity flag records which path the latest add took, so that removal goes through the
 * same window manager.
 */
package com.lantavel.colorcam.defaultcamera;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.display.DisplayUtils;

public class FloatWindowHelper {

    private WindowManager windowManager;
    /**
     * Set by each add and read on removal, so it reflects only the most recent add.
     */
    private boolean addedToActivity;

    public FloatWindowHelper() {
        windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void addViewWithActivityFallback(View view, WindowManager.LayoutParams params) {
        if (DisplayUtils.hasOverlayPermission(AppContext.getContext())) {
            windowManager.addView(view, params);
            addedToActivity = false;
        } else {
            // Without permission, a copy of the caller's params with TYPE_APPLICATION is used. If the
            // view's context is not an Activity, the view is not added at all.
            WindowManager.LayoutParams activityParams = new WindowManager.LayoutParams();
            activityParams.copyFrom(params);
            activityParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            if (view.getContext() instanceof Activity) {
                addedToActivity = true;
                ((Activity) view.getContext()).getWindowManager().addView(view, activityParams);
            } else {
                Logger.warning("WindowManager", "Failed to add float window because SYSTEM_ALERT_WINDOW permission is not granted");
            }
        }
    }

    private WindowManager getWindowManagerFor(View view) {
        // Uses the application-wide window manager whenever the view's context is not an Activity,
        // even if the flag is set.
        return addedToActivity && view.getContext() instanceof Activity
                ? ((Activity) view.getContext()).getWindowManager() : windowManager;
    }

    public void removeViewFromItsWindow(View view) {
        getWindowManagerFor(view).removeView(view);
    }
}
