package com.lantavel.colorcam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Both callbacks are empty. NotificationListenerService exists only from API 18.
 */
@TargetApi(18)
public class NotificationService extends NotificationListenerService {
    @Override
    @SuppressLint("NewApi")
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
