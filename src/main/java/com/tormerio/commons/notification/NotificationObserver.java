package com.tormerio.commons.notification;

import com.tormerio.commons.data.DataBundle;

/** Receives the notifications it was added for on the NotificationCenter. */
public interface NotificationObserver {

    /** @param data the bundle sent with the notification, or null when none was sent */
    void onReceive(String name, DataBundle data);
}
