package com.lantavel.colorcam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Posted notifications go to the message grouping (WhatsApp per sender). NotificationListenerService exists only from API 18.
 */
@TargetApi(18)
public class NotificationService extends NotificationListenerService {
    @Override
    @SuppressLint("NewApi")
    public void onNotificationPosted(StatusBarNotification sbn) {
        com.bravoria.notification.NotificationCenter.getInstance().addNotification(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
