package com.tormerio.keyboardutils.display;

import android.content.Context;
import android.os.UserManager;

import com.tormerio.app.framework.AppContext;

/**
 * Whether the device user may not change how apps are set up (a managed or restricted user), in
 * which case prompts that ask the user to do so are not shown.
 */
public class AppRestriction {

    public static boolean isRestricted() {
        UserManager userManager = (UserManager) AppContext.getContext().getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL);
    }
}
