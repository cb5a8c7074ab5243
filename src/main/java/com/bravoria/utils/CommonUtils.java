package com.bravoria.utils;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

public class CommonUtils {

    private static final String PREF_KEY_FLAG = "acb_phone_alert_flag";

    /**
     * The call assistant's flag from the default preferences, or the given default when none is
     * stored.
     */
    public static boolean readFlag(Context context, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_FLAG, defaultValue);
    }

    /**
     * Whether the event's screen position lies inside the view's visible area on screen.
     */
    public static boolean isTouchInside(View view, MotionEvent event) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }
}
