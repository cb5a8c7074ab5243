/*
 * A dialog that, for a non-Activity context, widens to 96% of the display and sets a system window
 * type so it can appear outside an activity. NativeAdDialog hosts its ad view in it. Exceptions
 * thrown while showing are printed, not passed to the caller.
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
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.keyboardutils.R;

class WidthDialog extends Dialog {

    private Context context;

    public WidthDialog(Context ctx) {
        super(ctx, R.style.DesignDialog);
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
            if (!(context instanceof Activity)) {
                if (window != null) {
                    // Width is 96% of the display width and the current height is kept; a 1080 px
                    // display gives 1036 px after truncation.
                    window.setLayout((int)( DisplayUtils.getDisplay().getWidth() * 0.96 ), window.getAttributes().height);
                    // Without overlay permission fall back to a toast window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From O on, the overlay type is set whether or not overlay permission has
                        // been granted.
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AppContext.getContext())) {
                        window.setType(WindowManager.LayoutParams.TYPE_TOAST);
                    } else {
                        // Reached below M, or on M up to O when overlay permission is granted.
                        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                    }
                }
            }
            super.show();
        } catch (Exception e) {
            // Exceptions such as a rejected window type end here, so show returns normally and the
            // dialog stays hidden.
            e.printStackTrace();
        }
    }

}
