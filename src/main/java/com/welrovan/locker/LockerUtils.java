/*
 * Holds two static helpers for the locker: a hit test of a touch against a view's on-screen
 * bounds, and a check of whether a package is installed.
 */
package com.welrovan.locker;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.app.framework.AppContext;

public class LockerUtils {


    public static boolean isTouchInsideView(View view, MotionEvent ev) {
        boolean isInsideView = false;

        if (view != null) {
            Rect viewRect = new Rect();
            // The drawing rect is in the view's own coordinates, so it is shifted by the screen
            // location to match the raw event coordinates.
            view.getDrawingRect(viewRect);

            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            RectF viewFRect = new RectF(viewRect);
            viewFRect.offset(viewLocation[0], viewLocation[1]);

            isInsideView = viewFRect.contains(ev.getRawX(), ev.getRawY());
        }

        return isInsideView;
    }

    public static boolean isPackageInstalled(String packageName) {
        // A null or empty name returns false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // A package that the package manager can find counts as installed.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            // A failing check counts as false
            return false;
        }
    }
}
