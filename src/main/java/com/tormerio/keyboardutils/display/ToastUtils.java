/*
 * Shows toast messages through a single Toast, created on first use and reused for every later
 * message, so each new message updates that same toast's text and duration before showing it
 * again.
 */
package com.tormerio.keyboardutils.display;

import android.widget.Toast;

import com.tormerio.app.framework.AppContext;

public class ToastUtils {
    private static Toast currentToast;

    public static void showToastResId(final int resId) {
        // A duration of 0 is Toast.LENGTH_SHORT.
        showToastResIdWithDuration(resId, 0);
    }

    public static void showToastResIdWithDuration(final int resId, final int duration) {
        showToastWithDuration(AppContext.getContext().getString(resId), duration);
    }

    public static void showToast(final String text) {
        showToastWithDuration(text, 0);
    }

    public static void showToastWithDuration(final String text, final int duration) {
        // Later calls skip makeText and only update the stored toast's text and duration.
        if (ToastUtils.currentToast == null) {
            ToastUtils.currentToast = Toast.makeText(AppContext.getContext(), text, duration);
        }
        ToastUtils.currentToast.setText(text);
        ToastUtils.currentToast.setDuration(duration);
        ToastUtils.currentToast.show();
    }
}
