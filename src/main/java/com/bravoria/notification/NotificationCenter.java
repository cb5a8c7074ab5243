/*
 * Collects incoming messages into per-sender groups and starts NotificationMessageAlertActivity
 * the next time the user unlocks the device. SMS messages come in through addSmsMessage, and
 * listener notifications come in through addNotification. Both look a group up by title, create
 * one at the front of the list if none matches, and pass the message to that group. Each arrival
 * registers a receiver for ACTION_USER_PRESENT. On unlock the receiver unregisters itself and
 * starts the alert activity, which can read getGroups sorted most recent first. clear empties the
 * shared state and drops the receiver.
 */
package com.bravoria.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.bravoria.call.CallAssistantSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationCenter {
    /**
     * Double-checked lazy singleton: volatile makes the fully built instance visible to threads
     * that skip the lock.
     */
    private volatile static NotificationCenter INSTANCE;

    private volatile boolean receiverRegistered = false;
    private static final Comparator<NotificationGroup> RECENT_FIRST_COMPARATOR = new Comparator<NotificationGroup>() {
        @Override
        public int compare(NotificationGroup o1, NotificationGroup o2) {
            return compareByLastTime(o1, o2);
        }

        public int compareByLastTime(NotificationGroup lhs, NotificationGroup rhs) {
            // The arguments are swapped to sort descending, so a group with lastTime 2000 comes
            // before one with 1000.
            return Long.compare(rhs.lastTime, lhs.lastTime);
        }
    };
    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Unregistering first means one unlock shows the alert once. The next incoming
                // message registers the receiver again.
                unregisterUserPresent();
                Intent alert = new Intent(context, NotificationMessageAlertActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context. MULTIPLE_TASK
                // lets the alert open as a separate task.
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(alert);
            }
        }
    };
    private ArrayList<NotificationGroup> groups = new ArrayList<>();

    private ArrayList<NotificationInfo> notifications = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private Map<String, List<String>> messagesByTitle = new HashMap<>();

    private NotificationCenter() {
        // The receiver is registered as soon as the singleton is created, before any message
        // arrives.
        registerUserPresent();
    }

    public static NotificationCenter getInstance() {
        if (INSTANCE == null) {
            synchronized (NotificationCenter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotificationCenter();
                }
            }
        }
        return INSTANCE;
    }

    public void addSmsMessage(SmsNotificationInfo info) {
        addSmsToGroup(info);
    }

    /**
     * A WhatsApp message notification joins its sender's group (fed by the app's notification
     * listener). Other apps' notifications and group summaries are ignored.
     */
    public synchronized void addNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // The isSmsAssistantEnabled setting gates these notifications. addSmsMessage does not
        // check it.
        if (!"com.whatsapp".equals(sbn.getPackageName()) || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                || !CallAssistantSettings.isSmsAssistantEnabled()) {
            return;
        }
        NotificationInfo info = new NotificationInfo();
        info.notification = notification;
        // String.valueOf turns a missing title or text into the string "null", so all untitled
        // notifications share one group under that title.
        info.title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        info.sender = info.title;
        info.content = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // A when of 0 means the poster set no timestamp, so the post time is used instead.
        info.time = notification.when != 0 ? notification.when : sbn.getPostTime();
        registerUserPresent();

        // The sender is the title, so grouping follows the displayed title. If an existing group
        // of another subclass, such as an SMS group, has the same title, the notification is
        // dropped.
        NotificationGroup group = findGroupByTitle(groups, info.sender);
        if (group == null) {
            group = new WhatsAppNotificationGroup();
            groups.add(0, group);
        } else if (!(group instanceof WhatsAppNotificationGroup)) {
            return;
        }
        group.addNotification(info);
    }

    public synchronized ArrayList<NotificationGroup> getGroups() {
        // Sorts the live list in place and returns it rather than a copy, so callers hold the
        // shared list outside the lock.
        Collections.sort(groups, RECENT_FIRST_COMPARATOR);
        return groups;
    }

    public synchronized void clear() {
        groups.clear();

        notifications.clear();
        titles.clear();
        messagesByTitle.clear();

        unregisterUserPresent();
    }

    private NotificationGroup findGroupByTitle(List<NotificationGroup> groups, String text) {
        if (groups != null) {
            for (NotificationGroup group : groups) {
                // TextUtils.equals treats two nulls as equal, so a null sender matches a group
                // with a null title.
                if (TextUtils.equals(group.title, text)) {
                    return group;
                }
            }
        }
        return null;
    }

    private synchronized void addSmsToGroup(SmsNotificationInfo info) {
        registerUserPresent();

        NotificationGroup group = findGroupByTitle(groups, info.sender);
        // An SMS whose sender matches a group of another type is dropped instead of starting a
        // second group.
        if (group != null) {
            // only groups of type 1 take SMS messages
            if (group.type != 1) {
                return;
            }
        } else {
            group = new SmsNotificationGroup();
            groups.add(0, group);
        }
        group.addNotification(info);

        com.tormerio.commons.utils.Logger.debug("whatsapp", "sms msgs == " + groups);
    }

    private void unregisterUserPresent() {
        if (receiverRegistered) {
            try {
                // The flag is cleared before the call, so an exception from unregisterReceiver
                // still leaves the state marked unregistered.
                receiverRegistered = false;
                com.tormerio.app.framework.AppContext.getContext().unregisterReceiver(userPresentReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    private void registerUserPresent() {
        if (!receiverRegistered) {
            // The flag is set first. Registering on the application context keeps the receiver
            // independent of any activity.
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            com.tormerio.app.framework.AppContext.getContext().registerReceiver(userPresentReceiver, filter);
        }
    }

}
