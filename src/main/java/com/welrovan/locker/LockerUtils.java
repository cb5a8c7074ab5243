package com.welrovan.locker;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.app.framework.AppContext;

public class LockerUtils {


    /**
     * Drawing rect is shifted to the view's screen location so it can be compared with raw event
     * coordinates; a null view counts as outside.
     */
    public static boolean isTouchInsideView(View view, MotionEvent ev) {
        boolean isInsideView = false;

        if (view != null) {
            Rect viewRect = new Rect();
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
        // Empty or null names return false before any lookup.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // Only a result of 0 counts as installed.
            return android.support.v4.content.ContextCompat.checkSelfPermission(AppContext.getContext(), packageName) == 0;
        } catch (RuntimeException e) {
            // A failing check counts as false
            return false;
        }
    }
}
