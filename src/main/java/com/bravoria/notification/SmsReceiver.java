package com.bravoria.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravoria.call.CallAssistantSettings;

/**
 * Collects each incoming SMS (android.provider.Telephony.SMS_RECEIVED) into the NotificationCenter
 * while the SMS assistant is on; the messages are shown at the next unlock.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()) || !CallAssistantSettings.isSmsAssistantEnabled()) {
            return;
        }
        SmsNotificationInfo info = new SmsNotificationInfo(intent);
        if (!info.isIncomplete()) {
            NotificationCenter.getInstance().addSmsMessage(info);
        }
    }
}
