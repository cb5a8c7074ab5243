/*
 * Base for a titled list of messages. Groups compare and hash by title alone, so two groups with
 * the same title are equal whatever their items or subclass.
 */
package com.bravoria.notification;

import android.text.TextUtils;

import java.util.ArrayList;

public abstract class NotificationGroup {

    String title;
    long lastTime;
    ArrayList<TaskRunner> items = new ArrayList<>();
    int type;

    @Override
    public int hashCode() {
        return title == null ? -1 : title.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NotificationGroup)) return false;
        NotificationGroup g = (NotificationGroup) other;
        return TextUtils.equals(title, g.title);
    }

    abstract void addNotification(Object newInfo);
}
