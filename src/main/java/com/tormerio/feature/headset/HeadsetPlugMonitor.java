/*
 * Keeps one shared monitor that listens for headset plug broadcasts only while the plugged flag is
 * set, and opens HeadsetActivity when a broadcast reports a headset inserted. Callers drive it
 * through setPlugged, which registers or unregisters the inner receiver on the application
 * context.
 */
package com.tormerio.feature.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;

public class HeadsetPlugMonitor{
    
    /**
     * Volatile so the double-checked lookup in getInstance never returns a partly built monitor.
     */
    private static volatile HeadsetPlugMonitor instance;
    private String name;
    private boolean plugged = false;
    private HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
    /**
     * Guards against registering twice or unregistering a receiver that is not registered, which
     * Android rejects with an exception.
     */
    private boolean registered = false;

    private HeadsetPlugMonitor() {
    }

    public static HeadsetPlugMonitor getInstance() {
        if (instance == null) {
            synchronized (HeadsetPlugMonitor.class) {
                if (instance == null) {
                    instance = new HeadsetPlugMonitor();
                }
            }
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    /**
     * Repeating the same value changes nothing, since updateRegistration acts only when this flag
     * and registered differ.
     */
    public void setPlugged(boolean plugged) {
        this.plugged = plugged;
        updateRegistration();
    }


    private void updateRegistration() {
        if (!registered && plugged) {
            AppContext.getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            registered = true;
        } else if (registered && !plugged) {
            AppContext.getContext().unregisterReceiver(receiver);
            registered = false;
        }
    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state extra of 1 means inserted; a missing extra defaults to 0, so nothing
            // launches.
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)
                    && intent.getIntExtra("state", 0) == 1) {
                Logger.log("HeadsetReceiver", " onReceive  headset==========" + Intent.ACTION_HEADSET_PLUG + "      state================" + intent.getIntExtra("state", 0));
                Intent launchIntent = new Intent(context, HeadsetActivity.class);
                // Required because the receiving context may not be an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }

        }
    }


}
