/*
 * Picks one configured reminder at a time and posts it. init stores the receiver class, checker,
 * show hook and display options, and subscribes showNextIfDue to session end. show builds its tap
 * intent from the stored receiver class. showNextIfDue keeps two preferences, the last show time
 * and the last list index, so the rotation carries over between sessions. show always posts under
 * one fixed id, so each new reminder replaces the one before it.
 */
package com.tormerio.keyboardutils.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityLifecycleTracker;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.R;

import java.util.List;
import java.util.Map;

/**
 * The app's own reminder notifications. The config lists them ("Application/LocalNotification/
 * Notifications": Type, Name, Title, Text); when the user leaves the app (session end) and the
 * interval since the last one has passed, the next one in turn that the app's checker does not
 * report as already done is shown. A tap is sent to the app's receiver with the extras
 * "actionType" and "name".
 */
public class LocalNotificationManager {

    /**
     * Asked about each candidate in rotation order. True skips that entry and moves on, so if
     * every entry is done nothing is shown and neither preference changes.
     */
    public interface DoneChecker {
        boolean isDone(NotificationRequest request);
    }

    /**
     * Runs after the notification is posted and both preferences are saved, and before the shown
     * event is logged.
     */
    public interface ShowAction {
        void onShown(NotificationRequest request);
    }

    /**
     * Holds the Type and Name of one config entry. A missing Name becomes an empty string, but a
     * missing Type becomes the text "null" through String.valueOf.
     */
    public static class NotificationRequest {
        private final String type;
        private final String name;

        NotificationRequest(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Serves both as the notification id and as the PendingIntent request code. A new post
     * therefore replaces the previous reminder and also its tap intent.
     */
    static final int NOTIFICATION_ID = 0x6c01;
    private static final String CHANNEL_ID = "local_notification";
    /**
     * The default of 0 makes a fresh install due at once, because the gap is then the whole
     * current time.
     */
    private static final String PREF_LAST_SHOW_TIME = "local_notification_last_show_time";
    /**
     * The default of -1 makes the first pick index 0.
     */
    private static final String PREF_LAST_INDEX = "local_notification_last_index";

    private static final LocalNotificationManager INSTANCE = new LocalNotificationManager();

    private Class<? extends BroadcastReceiver> receiverClass;
    private DoneChecker doneChecker;
    private ShowAction showAction;
    private boolean ongoing;
    private boolean withSound;
    private int backgroundRes;

    public static LocalNotificationManager getInstance() {
        return INSTANCE;
    }

    public void init(Class<? extends BroadcastReceiver> receiverClass, DoneChecker doneChecker, ShowAction showAction,
                     boolean ongoing, boolean withSound, int backgroundRes) {
        this.receiverClass = receiverClass;
        this.doneChecker = doneChecker;
        this.showAction = showAction;
        this.ongoing = ongoing;
        this.withSound = withSound;
        this.backgroundRes = backgroundRes;
        // Each session end runs the due check, and its boolean result is dropped here.
        NotificationCenter.addObserver(ActivityLifecycleTracker.SESSION_END, (name, data) -> showNextIfDue());
    }

    /**
     * String.valueOf turns a null argument into the text "null" instead of failing.
     */
    public static void logNotificationClicked(String actionType, String name) {
        EventLogger.logEvent("local_notification_clicked", "type", String.valueOf(actionType), "name", String.valueOf(name));
    }

    /** Shows the next due notification; false when none was shown. */
    @SuppressWarnings("unchecked")
    boolean showNextIfDue() {
        // The config gives hours as a float, 24 by default. For example, 1.5 hours times 3,600,000
        // gives 5,400,000 ms, and the long cast drops any fraction of a millisecond.
        long intervalMillis = (long) (HSConfig.getFloat(24f, "Application", "LocalNotification", "IntervalHours") * 3600000L);
        Preferences prefs = Preferences.getDefault();
        if (System.currentTimeMillis() - prefs.getLong(PREF_LAST_SHOW_TIME, 0) < intervalMillis) {
            return false;
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) HSConfig.getList("Application", "LocalNotification", "Notifications");
        if (list == null || list.isEmpty()) {
            return false;
        }
        int last = prefs.getInt(PREF_LAST_INDEX, -1);
        // The loop starts one past the last shown index and wraps around, trying each entry at
        // most once. With 3 entries and last = 2 it tries 0, 1, 2. If the list has shrunk to 3 and
        // last = 5, it starts at (5+1)%3 = 0.
        for (int i = 1; i <= list.size(); i++) {
            int index = (last + i) % list.size();
            Map<String, Object> item = list.get(index);
            NotificationRequest request = new NotificationRequest(String.valueOf(item.get("Type")),
                    item.get("Name") == null ? "" : String.valueOf(item.get("Name")));
            if (doneChecker != null && doneChecker.isDone(request)) {
                continue;
            }
            // A missing Title or Text is shown as the text "null".
            show(request, String.valueOf(item.get("Title")), String.valueOf(item.get("Text")));
            // The index and time are saved only when something is shown. Skipped entries are
            // therefore tried again on the next due check.
            prefs.putInt(PREF_LAST_INDEX, index);
            prefs.putLong(PREF_LAST_SHOW_TIME, System.currentTimeMillis());
            if (showAction != null) {
                showAction.onShown(request);
            }
            EventLogger.logEvent("local_notification_showed", "type", request.getType(), "name", request.getName());
            return true;
        }
        return false;
    }

    private void show(NotificationRequest request, String title, String text) {
        Context context = AppContext.getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel's importance follows withSound: default with
            // sound, low without.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.local_notification_channel),
                    withSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, receiverClass)
                .putExtra("actionType", request.getType())
                .putExtra("name", request.getName());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap carries the latest reminder's type and name.
        PendingIntent pi = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.local_notification);
        views.setTextViewText(R.id.local_notification_title, title);
        views.setTextViewText(R.id.local_notification_text, text);
        // A value of 0 means no resource, and the layout's own background stays.
        if (backgroundRes != 0) {
            views.setInt(R.id.local_notification_root, "setBackgroundResource", backgroundRes);
        }
        // The title and text are set here as well as in the custom view. An ongoing notification
        // cannot be swiped away, so tapping removes it only when ongoing is false.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setCustomContentView(views)
                .setContentIntent(pi)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        // On Android O and later, whether it sounds also depends on the channel importance set
        // above.
        if (withSound) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
