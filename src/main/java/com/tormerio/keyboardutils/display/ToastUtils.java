package com.tormerio.keyboardutils.display;

import android.widget.Toast;

import com.tormerio.app.framework.AppContext;

public class ToastUtils {
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private static Toast currentToast;

    public static void showToastResId(final int n) {
        showToastResIdWithDuration(n, 0);
    }

    public static void showToastResIdWithDuration(final int n, final int n2) {
        showToastWithDuration(AppContext.getContext().getString(n), n2);
    }

    public static void showToast(final String s) {
        showToastWithDuration(s, 0);
    }

    public static void showToastWithDuration(final String text, final int n) {
        // Created once from the application context. Later calls only update the text and
        // duration, where 0 means a short duration.
        if (ToastUtils.currentToast == null) {
            ToastUtils.currentToast = Toast.makeText(AppContext.getContext(), text, n);
        }
        ToastUtils.currentToast.setText(text);
        ToastUtils.currentToast.setDuration(n);
        ToastUtils.currentToast.show();
    }
}
