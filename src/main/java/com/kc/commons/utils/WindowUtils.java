package com.kc.commons.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Helpers for dialogs and for views held by the input method manager.
 */

public final class WindowUtils {

    /**
     * Clears the views of the given activity that the input method manager still references,
     * stopping at the first referenced view that belongs to another context.
     */
    public static void clearInputMethodViews(Activity activity) {

        // A null activity or a missing input method service leaves everything untouched.
        if (null == activity) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (null == imm) {
            return;
        }

        // Fields are looked up by name on the runtime class. A name absent there throws, is caught
        // below, and the loop moves on to the next name.
        String[] fieldNames = {"mCurRootView", "mServedView", "mNextServedView"};
        for (String fieldName : fieldNames) {
            try {
                Field field = imm.getClass().getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object fieldValue = field.get(imm);

                if (null != fieldValue && fieldValue instanceof View) {
                    View view = (View) fieldValue;

                    // Only views created with this activity as their context are cleared. The
                    // first view from another context ends the loop, so later names in the array
                    // are not checked.
                    if (view.getContext() == activity) {
                        field.set(imm, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable e) {
                // Any failure on one field is only logged, and the remaining names are still
                // tried.
                e.printStackTrace();

            }
        }
    }

    /**
     * Show dialog safely. Returns false if the owning activity is finishing or showing fails.
     *
     * @param dialog dialog would be shown
     * @return shown or not
     */
    public static boolean showDialogSafely(Dialog dialog) {
        Context context = dialog.getContext();
        // Showing from a finishing activity is skipped, and show() is not called at all.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dismiss dialog safely. The dialog is not dismissed if the owning activity is finishing
     * or the dialog is not showing.
     *
     * @param dialog dialog would be dismissed
     */
    public static void dismissDialogSafely(Dialog dialog) {
        Context context = dialog.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Dismissing is skipped for a dialog that is not showing. An exception thrown by dismiss()
        // is swallowed.
        if (!dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            return;
        }
    }
}
