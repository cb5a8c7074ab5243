/*
 * A message read from a posted notification, keeping the original Notification. Two instances are
 * equal when title, sender and content match, regardless of time.
 */
package com.bravoria.notification;

import android.app.Notification;
import android.text.TextUtils;

import com.bravoria.utils.TimeUtils;

public class NotificationInfo extends TaskRunner {

    public String title;
    public Notification notification;

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (o instanceof NotificationInfo) {
            NotificationInfo info = (NotificationInfo) o;
            flag = TextUtils.equals(info.title, title) && TextUtils.equals(info.sender, sender) && TextUtils.equals(info.content, content);
        }
        return flag;
    }

    @Override
    public int hashCode() {
        // Concatenation keeps hashCode consistent with equals, since equal fields give the same
        // string. Null fields appear as "null" in it.
        return (title + sender + content).hashCode();
    }

    @Override
    String getTimeText() {
        return TimeUtils.formatTime(time);
    }

}
