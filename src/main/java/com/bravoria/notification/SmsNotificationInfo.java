/*
 * Builds one message from an SMS-received broadcast Intent. It decodes every PDU in the extras,
 * joins the bodies in order and keeps the sender of the last part. The time is the moment of
 * parsing, not a time from the message. isIncomplete tells callers whether sender, content and
 * time were all filled.
 */
package com.bravoria.notification;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.bravoria.call.manager.CallManager;
import com.bravoria.utils.TimeUtils;

public class SmsNotificationInfo extends TaskRunner {

    public SmsNotificationInfo() {
        // empty
    }

    public SmsNotificationInfo(Intent intent) {
        if (intent != null) {
            extractSmsParts(intent.getExtras());
        }
    }

    private boolean extractSmsParts(Bundle bundle) {
        boolean hasValidContent = false;
        if (bundle != null) {
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            // With no pdus array nothing is set and false is returned; the constructor ignores
            // that return value.
            if (pdusObj != null && pdusObj.length > 0) {
                StringBuilder contentBuilder = new StringBuilder();
                String senderStr = "";
                for (int i = 0; pdusObj != null && i < pdusObj.length; i++) {
                    SmsMessage message;
                    // From API 23 the format extra tells createFromPdu how to decode the PDU;
                    // older releases use the one-argument form.
                    if (Build.VERSION.SDK_INT >= 23) {
                        message = SmsMessage.createFromPdu((byte[]) pdusObj[i], bundle.getString("format"));
                    } else {
                        message = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    }

                    // A long SMS arrives as several PDUs, and their bodies are appended in array
                    // order, so parts "Hel" and "lo" give "Hello".
                    try {
                        contentBuilder.append(message.getMessageBody());
                        senderStr = message.getOriginatingAddress();
                    } catch (NullPointerException e) {
                        // In debug mode, a part that fails to read gets placeholder sender and
                        // text; otherwise that part is skipped.
                        if (CallManager.getInstance().getConfig().isDebugMode()) {
                            senderStr = "+8610010";
                            contentBuilder.append("hello world");
                        }
                    }
                }
                // hasValidContent becomes true whenever at least one PDU was present, even if
                // every part failed to read.
                time = System.currentTimeMillis();
                sender = senderStr;
                content = contentBuilder.toString();
                hasValidContent = true;
            }
        }
        return hasValidContent;
    }

    public boolean isIncomplete() {
        // All three must be set, so a message with a sender but an empty body counts as
        // incomplete.
        return TextUtils.isEmpty(sender) || TextUtils.isEmpty(content) || time == 0;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean equals(Object other) {
        // The superclass check must pass first. The other object must then also be an
        // SmsNotificationInfo with matching sender and content.
        boolean flag = super.equals(other);
        if (flag) {
            if (other instanceof SmsNotificationInfo) {
                SmsNotificationInfo otherInfo = (SmsNotificationInfo) other;
                flag &= (TextUtils.equals(otherInfo.sender, sender) && TextUtils.equals(otherInfo.content, content));
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    String getTimeText() {
        return TimeUtils.formatTime(time);
    }

}
