/*
 * Opens the system screen where the user grants notification-listener access, started for a result
 * so the calling activity gets the given request code back.
 */
package com.bravoria.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.bravoria.utils.ActivityUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationAccessHelper {

    public static final String TAG = NotificationAccessHelper.class.getSimpleName();

    public static void openNotificationAccessSettings(Activity activity, int requestCode) {
        ActivityUtils.startActivityForResult(activity, createNotificationAccessIntent(false), requestCode);
    }

    private static Intent createNotificationAccessIntent(boolean isTaskRoot) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // With true, the screen starts in a new task; openNotificationAccessSettings passes false,
        // so it joins the activity's own task.
        if (isTaskRoot) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

}
