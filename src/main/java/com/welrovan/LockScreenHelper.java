/*
 * Chooses between two ways to show the lock screen. On Marshmallow and later, or on Lollipop when
 * the device quirk flag is set, it uses a window overlay built by LockScreenManager's controller.
 * Otherwise it starts LockScreenService through its package-scoped action intent.
 * createLayoutParams follows the same choice: the first path gets a full-screen overlay window
 * type, and the second a system alert window sized to the screen's portrait dimensions.
 */
package com.welrovan;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.DeviceQuirks;
import com.tormerio.keyboardutils.display.DisplayUtils;

public class LockScreenHelper {

    public static void startLockScreen(Context context) {
        if (useOverlayWindow()) {
            LockScreenManager.init(context);
            LockScreenManager.getInstance().createComponent();
        } else {
            // Any exception from starting the service is dropped, so callers never see a failure
            // here.
            try {
                context.startService(LockScreenService.createServiceIntent());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (useOverlayWindow()) {
            // From Oreo, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions fall
            // back to TYPE_SYSTEM_ERROR.
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            layoutParams.systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            layoutParams.systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            int width = DisplayUtils.getScreenWidth(AppContext.getInstance());
            int height = DisplayUtils.getScreenHeight(AppContext.getInstance());
            // The shorter side becomes the width and the longer the height, so a landscape
            // 1920x1080 reading yields 1080 wide by 1920 tall, matching the forced portrait
            // orientation.
            layoutParams.width = width < height ? width : height;
            layoutParams.height = width > height ? width : height;
        }
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.gravity = Gravity.TOP;
        // Plain assignment replaces any default flags; show-when-locked and dismiss-keyguard let
        // the window appear over the keyguard.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Translucent status and navigation flags only exist from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        return layoutParams;
    }

    public static boolean useOverlayWindow() {
        // Only API 21 exactly takes the quirk path; on API 22 the flag is ignored and this returns
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && DeviceQuirks.overlayOnLollipop);
    }

}
