/*
 * Turns phone-state broadcasts into one event per finished call. RINGING and OFFHOOK set the
 * fields ringing, offHookTime and number, which carry over between broadcasts. IDLE reads them to
 * pick the call type, builds a CallInfo, starts the card screen if the switches allow it, and then
 * resets the fields for the next call. Missed-call times are also kept per number in memory to
 * give the card a count. Listening begins only through startWatchingCalls.
 */
package com.bravoria.call.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravoria.call.CallAssistantSettings;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.core.CallConfig;
import com.tormerio.commons.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the phone's call state and, when a call ends, opens the post-call card
 * (CallIdleAlertActivity) for it: 1 outgoing, 2 missed, 3 answered. The card appears only while
 * the user's call-assistant switch and the config switch for that call type are on.
 */
public class CallManager {

    private static volatile CallManager instance;

    /**
     * The context the receiver is registered with, or null before the first startWatchingCalls.
     */
    private Context watchingContext;
    private boolean ringing;
    private long offHookTime;
    /**
     * The last non-empty number seen in the current call, because later broadcasts of the same
     * call may carry none.
     */
    private String number;
    /** Missed-call times per number, counted since the card was last shown. */
    private final Map<String, List<Long>> missedCalls = new HashMap<>();

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                onCallStateChanged(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            }
        }
    };

    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    public CallConfig getConfig() {
        return CallConfigManager.getInstance().getConfig();
    }

    public static String getIdleAlertAdPlacement() {
        return CallConfigManager.getInstance().getAdPlacement();
    }

    /** Listens through the given (application) context; a repeated call with it does nothing. */
    void startWatchingCalls(Context context) {
        // A different context first drops the receiver from the old one, so the receiver is
        // registered with one context at a time.
        if (watchingContext != context) {
            if (watchingContext != null) {
                try {
                    watchingContext.unregisterReceiver(phoneStateReceiver);
                } catch (IllegalArgumentException ignored) {
                    // Already gone with its context.
                }
            }
            watchingContext = context;
            context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
    }

    private void onCallStateChanged(Context context, String state, String incomingNumber) {
        // An empty number does not overwrite one seen earlier in the call, e.g. RINGING with a
        // number followed by OFFHOOK without one.
        if (!TextUtils.isEmpty(incomingNumber)) {
            number = incomingNumber;
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            ringing = true;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Only the first OFFHOOK of a call sets the start, so a repeated OFFHOOK broadcast
            // does not shorten the measured length.
            if (offHookTime == 0) {
                offHookTime = System.currentTimeMillis();
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // An IDLE with no RINGING or OFFHOOK before it ends no call; this covers, for example,
            // the first broadcast after registering.
            if (ringing || offHookTime != 0) {
                onCallEnded(context);
            }
            // These are reset whether or not a card was shown, so the next call starts from a
            // clean state.
            ringing = false;
            offHookTime = 0;
            number = null;
        }
    }

    private void onCallEnded(Context context) {
        long now = System.currentTimeMillis();
        CallIdleAlertActivity.CallInfo info = new CallIdleAlertActivity.CallInfo();
        info.phoneNumber = number == null ? "" : number;
        info.contactName = findContactName(context, info.phoneNumber);
        // No OFFHOOK means the phone rang but was never picked up, which is a missed call (2).
        // With OFFHOOK, an earlier RINGING means an incoming call that was answered (3); otherwise
        // the user dialled out (1).
        if (offHookTime == 0) {
            info.callType = 2;
            info.missedCount = countMissedCall(info.phoneNumber, now);
        } else {
            info.callType = ringing ? 3 : 1;
            // The card shows callTime as the call's length.
            info.callTime = now - offHookTime;
            // Integer division truncates. For example, OFFHOOK at 10 000 ms and IDLE at 75 500 ms
            // give callTime 65 500 and duration 65.
            info.duration = (int) (info.callTime / 1000);
        }

        // The info is built before this check, so a missed call is added to missedCalls even while
        // the card is off.
        if (!CallAssistantSettings.isCallAssistantEnabled()
                || !getConfig().getIdleAlertConfig().isCallTypeEnabled(info.callType)) {
            return;
        }
        Intent intent = new Intent(context, CallIdleAlertActivity.class);
        intent.putExtra(CallIdleAlertActivity.EXTRA_CALL_INFO, info);
        // Needed because the context can be the application context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private int countMissedCall(String phoneNumber, long time) {
        // Times at or before this stored moment no longer count. When nothing is stored the value
        // is 0, so every time counts.
        long lastShown = Preferences.getDefault().getLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", 0);
        // Missed calls without a number all share the key "".
        List<Long> times = missedCalls.get(phoneNumber);
        if (times == null) {
            times = new ArrayList<>();
            missedCalls.put(phoneNumber, times);
        }
        // Every time stays in the list and only the count filters. For example, stored times 100
        // and 300, lastShown 200 and a new call at 400 give a count of 2.
        times.add(time);
        int count = 0;
        for (long t : times) {
            if (t > lastShown) {
                count++;
            }
        }
        return count;
    }

    private static String findContactName(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // The number is encoded so that characters such as '+' or '#' survive as one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // The first matching contact's name wins. No match, or no cursor, gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No contacts permission or provider: the card shows the number.
        }
        return null;
    }
}
