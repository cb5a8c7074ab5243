/*
 * Holds the messages of one sender. The first message sets the title, time and large icon. Later
 * messages from the same sender are appended unless their time equals that of the last stored one.
 */
package com.bravoria.notification;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Message of one person
 */
public class WhatsAppNotificationGroup extends NotificationGroup {
    Bitmap largeIcon;

    @Override
    void addNotification(Object obj) {
        if (!(obj instanceof NotificationInfo)) {
            throw new RuntimeException("cast type error");
        }

        NotificationInfo newInfo = (NotificationInfo) obj;
        if (items.isEmpty()) {
            title = newInfo.sender;
            lastTime = newInfo.time;
            items.add(newInfo);
            largeIcon = newInfo.notification.largeIcon;
        } else if (TextUtils.equals(newInfo.sender, title)) {
            // subsequent messages
            NotificationInfo lastInfo = (NotificationInfo) items.get(items.size() - 1);
            // Two notifications with the same time count as one repost. Times 1000 then 1000 log
            // the second and drop it, while 1000 then 1500 store both.
            if (lastInfo.time != newInfo.time) {
                items.add(newInfo);
            } else {
                com.tormerio.commons.utils.Logger.debug("whatsapp", "lastInfo title = " + lastInfo.sender + ", text = " + lastInfo.content + ", when == " + lastInfo.time);
                com.tormerio.commons.utils.Logger.debug("whatsapp", "appInfo title = " + newInfo.sender + ", text = " + newInfo.content + ", when == " + newInfo.time);
            }
            // lastTime advances even for a dropped repeat. A message from a different sender
            // leaves the group unchanged.
            lastTime = newInfo.time;
        }
    }
}
