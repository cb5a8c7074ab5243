package com.bravoria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class ActivityUtils {

    /**
     * Starts the intent for a result; a device without an activity for it only logs the failure.
     */
    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
