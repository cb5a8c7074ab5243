package com.tormerio.app.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.commons.notification.NotificationCenter;

/**
 * The app's session events. Sessions are counted once, by Autopilot's SessionManager, which sees
 * every activity through the Application's lifecycle callbacks: when the first one starts a session
 * begins, when the last one stops it ends. SessionReceiver turns its broadcasts into these events,
 * posted on the NotificationCenter and sent as broadcasts to this package.
 */
public class ActivityLifecycleTracker {

    public static final String SESSION_START = "hs.app.session.SESSION_START";
    public static final String SESSION_END = "hs.app.session.SESSION_END";

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityStopped(Activity activity, boolean backPressed) {
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    private static void notifySession(Context context, String name) {
        NotificationCenter.sendNotification(name);
        Intent intent = new Intent(name);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Receives Autopilot's session broadcasts (declared in the manifest). */
    public static class SessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.appcloundbox.autopilot.SESSION_START".equals(intent.getAction())) {
                notifySession(context, SESSION_START);
            } else if ("net.appcloundbox.autopilot.SESSION_END".equals(intent.getAction())) {
                notifySession(context, SESSION_END);
            }
        }
    }
}
