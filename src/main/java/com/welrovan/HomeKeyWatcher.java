/*
 * Turns the system's close-system-dialogs broadcast into callbacks for home key and recent-apps
 * presses. setListener must run before register, because it is what creates the receiver, and
 * register does nothing while the receiver is null. The registered flag keeps repeated register or
 * unregister calls from registering twice or unregistering a receiver that is not registered.
 * release unregisters and drops both listener and receiver, so a later register stays a no-op
 * until setListener is called again.
 */
package com.welrovan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {

    private Context context;

    private IntentFilter filter;
    private HomeKeyListener listener;
    private SystemDialogReceiver receiver;
    private boolean registered = false;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        // The receiver is built only once; swapping listeners reuses it, since onReceive reads the
        // listener field at delivery time.
        if (receiver == null) {
            this.receiver = new SystemDialogReceiver();
        }
    }

    public void register() {
        if (receiver != null && !registered) {
            registered = true;
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null && registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    public void release() {
        unregister();
        listener = null;
        receiver = null;
    }

    class SystemDialogReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // A missing reason, or a listener cleared by release, means the broadcast is
                // ignored; any reason other than the two handled strings is ignored too.
                if (reason != null&&listener!=null) {
                    if (reason.equals(homeKeyReason)) {
                        listener.onHomeKey();
                    } else if (reason.equals(recentAppsReason)) {
                        listener.onRecentApps();
                    }
                }
            }
        }
    }

    public interface HomeKeyListener {
        void onHomeKey();
        void onRecentApps();
    }
}
