package com.bravoria.call;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Preferences;

/**
 * The user's switches for the call assistant (the card after a call) and the SMS assistant (the
 * message alert on unlock). Both are on until the user turns them off. A change is announced on
 * the event bus, where the app re-activates the assistant's ad placement.
 */
public class CallAssistantSettings {

    private static final String PREF_CALL_ASSISTANT = "call_assistant_enabled";
    private static final String PREF_SMS_ASSISTANT = "sms_assistant_enabled";

    public static boolean isCallAssistantEnabled() {
        return Preferences.getDefault().getBoolean(PREF_CALL_ASSISTANT, true);
    }

    public static void setCallAssistantEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean(PREF_CALL_ASSISTANT, enabled);
        NotificationCenter.sendNotification("NOTIFY_CHANGE_CALL_ASSISTANT");
    }

    public static boolean isSmsAssistantEnabled() {
        return Preferences.getDefault().getBoolean(PREF_SMS_ASSISTANT, true);
    }

    public static void setSmsAssistantEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean(PREF_SMS_ASSISTANT, enabled);
        NotificationCenter.sendNotification("NOTIFY_CHANGE_SMS_ASSISTANT");
    }
}
