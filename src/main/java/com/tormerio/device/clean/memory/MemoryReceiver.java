/*
 * Ties the lifetime of MemoryService to app sessions: a session-start broadcast starts it and a
 * session-end broadcast stops it, both through HandlerUtils. Any other action matches no case and
 * is ignored.
 */
package com.tormerio.device.clean.memory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.ActivityLifecycleTracker;
import com.tormerio.device.common.utils.HandlerUtils;

public class MemoryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ActivityLifecycleTracker.SESSION_START:
                HandlerUtils.startService(context, new Intent(context, MemoryService.class));
                break;
            case ActivityLifecycleTracker.SESSION_END:
                HandlerUtils.stopService(context, new Intent(context, MemoryService.class));
        }
    }
}
