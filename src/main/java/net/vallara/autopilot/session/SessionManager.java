/*
 * Tracks usage sessions by counting started activities: the first start opens a session and the
 * stop that brings the count back to 0 closes it. Opening a session takes the next number after
 * the stored total session count as its id and records the first-ever start time. It then sends a
 * SESSION_START broadcast limited to this package and a change notification on the start URI with
 * the id appended. Closing stores app info once per instance, the end time and the accumulated
 * usage seconds, then sends the matching SESSION_END broadcast and end URI notification. One
 * instance per process holds this state, reached through getInstance.
 */
package net.vallara.autopilot.session;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.vallara.autopilot.preference.AutopilotPrefs;
import net.vallara.autopilot.utils.DebugSwitch;

public class SessionManager {
    private final static String TAG = "AutopolitSessionMgr";

    private static SessionManager instance;

    private final Context appContext;
    private long firstSessionStartMillis;
    private long lastSessionEndMillis;
    private float totalUsageSeconds;

    private int activityCounter;
    private boolean sessionActive = false;
    private int sessionId;
    private long sessionStartMillis;
    private boolean infoSaved;

    /**
     * Lazily creates the process-wide instance under the class lock and keeps only the application
     * context.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    private SessionManager(Context context) {
        this.appContext = context;
        // Totals are loaded once here; afterwards these fields are the working copies and are
        // written back to storage as they change.
        this.firstSessionStartMillis = AutopilotPrefs.getFirstSessionStartMillis(context);
        this.lastSessionEndMillis = AutopilotPrefs.getLastSessionEndMillis(context);
        this.totalUsageSeconds = AutopilotPrefs.getTotalUsageSeconds(appContext);
    }

    /**
     * Synchronized, like endSession. Only the 0 to 1 transition of the counter starts a
     * session.
     */
    public synchronized void onActivityStart() {
        DebugSwitch.debug(TAG, "onActivityStart()-start" + " thread id = " + Thread.currentThread().getId());

        if (activityCounter == 0) {
            startSession();
        }

        activityCounter++;

        DebugSwitch.debug(TAG, "onActivityStart()-end, activityCounter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());
    }


    public synchronized void onActivityStop() {
        DebugSwitch.debug(TAG, "onActivityStop()-start, activity counter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());

        activityCounter--;

        // An unmatched stop is clamped to 0; endSession ignores it when no session is active.
        if (activityCounter < 0) {
            activityCounter = 0;
            DebugSwitch.error(TAG, "ERROR: activity count < 0 !!!");
        }

        if (activityCounter == 0) {
            endSession();
        }

        DebugSwitch.debug(TAG, "onActivityStop()-end, activityCounter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());
    }


    public boolean isSessionActive() {
        return sessionActive;
    }


    private void startSession() {
        if (sessionActive) {
            DebugSwitch.warn(TAG, "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());

        } else {
            sessionActive = true;

            DebugSwitch.debug(TAG, "startSession(), start, thread id = " + Thread.currentThread().getId());

            // Info is loaded before the notifications, so anything asking for the session id after
            // them gets the new one.
            loadSessionInfo();


            // After session info is loaded
            DebugSwitch.debug(TAG, "startSession(), notify session start");

            Intent localIntent = new Intent("net.appcloundbox.autopilot.SESSION_START");
            // Limiting the intent to this package keeps the broadcast inside the app.
            localIntent.setPackage(appContext.getPackageName());
            if (Build.VERSION.SDK_INT >= 16) {
                // FLAG_RECEIVER_FOREGROUND exists from API 16, hence the version check; it lets
                // receivers run at foreground priority.
                localIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            }
            appContext.sendBroadcast(localIntent);

            // Observers of the start URI get a URI ending in the session id, for example
            // .../start/5.
            appContext.getContentResolver().notifyChange(SessionProvider.getStartUri(appContext).buildUpon().appendEncodedPath(String.valueOf(sessionId)).build(), null);

            DebugSwitch.debug(TAG, "startSession(), stop, thread id = " + Thread.currentThread().getId());
        }

    }


    /**
     * Resets the counter to 0 even when no session is active, so after this call the next
     * onActivityStart opens a new session whatever was counted before.
     */
    public synchronized void endSession() {
        DebugSwitch.debug(TAG, "endSession()");

        activityCounter = 0;

        if (!sessionActive) {
            return;
        }

        DebugSwitch.debug(TAG, "endSession(), start, thread id = " + Thread.currentThread().getId());

        // Totals are stored before the flag is cleared and before anyone is notified.
        saveSessionInfo();

        sessionActive = false;

        // After session info is saved
        DebugSwitch.debug(TAG, "endSession(), notify session end");

        Intent localIntent = new Intent("net.appcloundbox.autopilot.SESSION_END");
        localIntent.setPackage(appContext.getPackageName());
        if (Build.VERSION.SDK_INT >= 16) {
            localIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        appContext.sendBroadcast(localIntent);

        // Uses the id of the session just ended, since sessionId is not cleared.
        appContext.getContentResolver().notifyChange(SessionProvider.getEndUri(appContext).buildUpon().appendEncodedPath(String.valueOf(sessionId)).build(), null);

        DebugSwitch.debug(TAG, "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }


    /**
     * Stays the last session's id after that session ends, and is 0 before the first session in
     * this process.
     */
    public int getSessionId() {
        return sessionId;
    }


    private void loadSessionInfo() {
        sessionStartMillis = System.currentTimeMillis();

        // The stored count becomes the id: with 4 stored sessions the new id is 5, and 5 is
        // written back.
        sessionId = 1 + AutopilotPrefs.getTotalSessionCount(appContext);
        AutopilotPrefs.setTotalSessionCount(appContext, sessionId);
        DebugSwitch.debug(TAG, "loadSessionInfo(), session id = " + sessionId);

        // Only a session that starts while no first start is known sets it; the setter in
        // AutopilotPrefs checks storage again before writing.
        if (firstSessionStartMillis <= 0){
            firstSessionStartMillis = sessionStartMillis;
            AutopilotPrefs.setFirstSessionStartMillis(appContext, firstSessionStartMillis);
        }

    }

    private void saveSessionInfo() {
        // App info is written on the first save only, once per instance of this manager.
        if (!infoSaved){
            AutopilotPrefs.saveAppInfo(appContext);
            infoSaved = true;
        }

        lastSessionEndMillis = System.currentTimeMillis();
        AutopilotPrefs.setLastSessionEndMillis(appContext, lastSessionEndMillis);

        float sessionDuration = (lastSessionEndMillis - sessionStartMillis) / 1000;
        // Running total kept in memory and stored after each session; it starts from the value
        // loaded at construction.
        totalUsageSeconds += sessionDuration;
        AutopilotPrefs.setTotalUsageSeconds(appContext, totalUsageSeconds);

        DebugSwitch.debug(TAG, "saveSessionInfo(), totalUsageMillis: " + totalUsageSeconds + ", sessionDuration:" + sessionDuration);
    }

}
