package com.bravoria.notification;

import android.text.TextUtils;

/**
 * The SMS messages of one sender (group type 1), oldest first.
 */
public class SmsNotificationGroup extends NotificationGroup {

    SmsNotificationGroup() {
        type = 1;
    }

    @Override
    void addNotification(Object obj) {
        if (!(obj instanceof SmsNotificationInfo)) {
            throw new RuntimeException("cast type error");
        }
        SmsNotificationInfo info = (SmsNotificationInfo) obj;
        // The first message names the group; messages from other senders are dropped, and so is
        // a repeat of a message already here.
        if (items.isEmpty()) {
            title = info.sender;
        } else if (!TextUtils.equals(info.sender, title) || items.contains(info)) {
            return;
        }
        items.add(info);
        lastTime = Math.max(lastTime, info.time);
    }
}
