/*
 * Geometry helpers for touch gestures. The two-pointer methods read pointer indices 0 and 1, so
 * the event must hold at least two pointers.
 */
package com.lantavel.colorcam.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.lantavel.colorcam.album.media.DisplayUtils;

public class TouchGestureUtils {

    public static void setMidpoint(PointF point, final MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    public static float getFingerSpacing(final MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        // Returns the straight-line distance between the two pointers; for example, (0,0) and
        // (3,4) give 5.
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public static float getVerticalOffset(final float originY, final MotionEvent e) {
        // Uses the first pointer and converts the pixel difference to dp.
        return DisplayUtils.pxToDp(e.getY() - originY);
    }

    public static float getRotationDegrees(final MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        // Returns the angle of the line from pointer 1 to pointer 0, between -180 and 180 degrees.
        return (float) Math.toDegrees(radians);
    }
}
