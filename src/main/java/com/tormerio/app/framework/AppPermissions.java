package com.tormerio.app.framework;

import android.content.Context;

/**
 * The permission that guards the app's own broadcasts (declared with signature protection in the
 * manifest), so that only the app itself receives them.
 */
public class AppPermissions {

    public static String getBroadcastPermission(Context context) {
        return context.getPackageName() + ".permission.BROADCAST";
    }
}
