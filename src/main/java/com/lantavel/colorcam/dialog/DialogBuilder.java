/*
 * Wraps an AppCompat AlertDialog.Builder behind chainable setters, each of which forwards to the
 * wrapped builder and returns this, so calls can be strung together before build(). A create
 * overload picks the context and a theme, either an Activity or the application-wide context; a
 * theme id of 0 falls back to R.style.AppCompactDialogStyle. build() creates the dialog and, only
 * when the context is not an Activity, gives its window an overlay or toast window type so it can
 * appear without an activity window behind it.
 */
package com.lantavel.colorcam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.lantavel.colorcam.R;

public class DialogBuilder {


    private AlertDialog.Builder builder;
    /**
     * Kept so that build() can tell an Activity context from the application-wide one.
     */
    private Context context;

    private DialogBuilder(Context context, int themeResId) {
        // 0 means no theme was given, so the app's dialog style is used; any other id is passed
        // through unchanged.
        if (themeResId == 0) {
            this.builder = new AlertDialog.Builder(context, R.style.AppCompactDialogStyle);
        } else {
            this.builder = new AlertDialog.Builder(context, themeResId);
        }
        this.context = context;
    }

    /**
     * Overloads without an Activity take their context from com.tormerio.app.framework.AppContext.getContext(), so
     * build() sets a system window type on the result.
     */
    public static DialogBuilder create() {
        return new DialogBuilder(com.tormerio.app.framework.AppContext.getContext(), 0);
    }

    public static DialogBuilder create(int themeResId) {
        return new DialogBuilder(com.tormerio.app.framework.AppContext.getContext(), themeResId);
    }

    public static DialogBuilder create(Activity activity) {
        return new DialogBuilder(activity, 0);
    }

    public static DialogBuilder create(Activity activity, int themeResId) {
        return new DialogBuilder(activity, themeResId);
    }

    public DialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public DialogBuilder setNegativeButton(String negativeMsg, final DialogInterface.OnClickListener negativeClickListener) {
        builder.setNegativeButton(negativeMsg, negativeClickListener);
        return this;
    }

    public DialogBuilder setPositiveButton(String positiveMsg, DialogInterface.OnClickListener positiveClickListener) {
        builder.setPositiveButton(positiveMsg, positiveClickListener);
        return this;
    }

    public DialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }


    public AlertDialog build() {
        AlertDialog dialog = builder.create();
        if (!(context instanceof Activity)) {
            // From Android M, overlay window types need the draw-over-other-apps permission;
            // without it, the dialog falls back to TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(com.tormerio.app.framework.AppContext.getContext())) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            } else {
                // With that permission, or below M, Android O and later require
                // TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        return dialog;
    }
}
