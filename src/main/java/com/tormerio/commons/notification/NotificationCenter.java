package com.tormerio.commons.notification;

import com.tormerio.commons.data.DataBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app-wide in-process event bus: a notification sent under a name reaches every observer
 * added for that name, on the sending thread, in the order they were added.
 */
public class NotificationCenter {

    private static final Map<String, List<NotificationObserver>> observers = new HashMap<>();

    public static synchronized void addObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Removes the observer from every name. */
    public static synchronized void removeObserver(NotificationObserver observer) {
        for (List<NotificationObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    public static synchronized void removeObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list != null) {
            list.remove(observer);
        }
    }

    public static void removeObserverForName(String name, NotificationObserver observer) {
        removeObserver(name, observer);
    }

    public static void sendNotification(String name) {
        sendNotification(name, null);
    }

    public static void sendNotification(String name, DataBundle data) {
        List<NotificationObserver> receivers;
        synchronized (NotificationCenter.class) {
            List<NotificationObserver> list = observers.get(name);
            if (list == null) {
                return;
            }
            // A copy, so observers may add or remove observers while they receive.
            receivers = new ArrayList<>(list);
        }
        for (NotificationObserver observer : receivers) {
            observer.onReceive(name, data);
        }
    }
}
