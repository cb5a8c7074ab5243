/*
 * A dialog that, for a non-Activity context, sets a system window type so it can appear outside an
 * activity. Any exception thrown while showing it is printed rather than passed on.
 */
package com.tormerio.keyboardutils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

class OverlayDialog extends Dialog {

    private Context context;

    public OverlayDialog(Context ctx) {
        super(ctx, R.style.Theme_AppCompat_Light_Dialog);
        init(ctx);
    }

    private void init(Context context) {
        // Touches outside the window do not dismiss the dialog.
        setCanceledOnTouchOutside(false);
        this.context = context;
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            // An Activity context shows an ordinary activity dialog, so only other contexts get a
            // special window type.
            if (!(context instanceof Activity)) {
                if (window != null) {
                    // Without overlay permission fall back to a toast window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AppContext.getContext())) {
                        window.setType(WindowManager.LayoutParams.TYPE_TOAST);
                    } else {
                        // With overlay permission, or below M, the type is
                        // TYPE_APPLICATION_OVERLAY on O and later and TYPE_SYSTEM_ERROR before
                        // that.
                        window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                    }
                }
            }
            // Reapplies the window's current width and height from its attributes before showing.
            window.setLayout(window.getAttributes().width, window.getAttributes().height);
            super.show();
        } catch (Exception e) {
            // Failures from setting the window or showing it are printed here, so callers of show
            // get no exception.
            e.printStackTrace();
        }
    }

}
