/*
 * From Marshmallow, asks Settings whether the app may draw overlays; earlier versions always
 * return true.
 */
package com.welrovan;

import android.os.Build;
import android.provider.Settings;
import com.tormerio.app.framework.AppContext;

public class OverlayPermission {

    public static boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(AppContext.getInstance());
        }
        return true;
    }

}
