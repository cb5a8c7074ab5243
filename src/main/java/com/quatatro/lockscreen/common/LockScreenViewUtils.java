package com.quatatro.lockscreen.common;

import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Look of the locker screens' views.
 */
public class LockScreenViewUtils {

    /**
     * Styles a toolbar title: 20sp medium, one line, centered in the toolbar when centered is
     * true (no back arrow), else at its start.
     */
    public static void setupTitleView(TextView titleView, boolean centered) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setSingleLine(true);
        titleView.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL));
    }
}
