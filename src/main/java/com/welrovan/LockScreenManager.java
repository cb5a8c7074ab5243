/*
 * Holds one process-wide LockScreenController behind a lazily created singleton. The instance
 * keeps whatever context the first init call passes, and getInstance falls back to the application
 * context. Every other method forwards to the controller and does nothing, or returns false, until
 * createComponent has built it. LockScreenHelper and LockScreenService both call init and then
 * createComponent.
 */
package com.welrovan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.analytics.EventLogger;

public class LockScreenManager {

    private static LockScreenManager instance;

    private Context context;

    private LockScreenController component;

    /**
     * Not synchronized; once an instance exists, later calls with a different context are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LockScreenManager(context);
        }
    }

    public static LockScreenManager getInstance() {
        init(AppContext.getInstance());
        return instance;
    }

    private LockScreenManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent callers cannot build two controllers.
     */
    public synchronized void createComponent() {
        if (component == null) {
            component = new LockScreenController(context);
        }
    }

    public void startKeepAliveService() {
        if (component != null) {
            component.start();

            Intent intent = new Intent(context, KeepAliveService.class);
            context.startService(intent);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (component != null) {
            component.restoreState(savedInstanceState);
        }
    }

    /**
     * visibility is the View constant passed by LockScreenPanel.setVisible; an event is logged on
     * each call that reaches the controller.
     */
    public void stopKeepAlive(int visibility) {
        if (component != null) {
            component.stop(visibility);

            EventLogger.logEvent("stop_keep_alive");
        }
    }

    /** Shows the lock panel now (e.g. the charging screen), once the controller exists. */
    public void showLockScreen() {
        if (component != null) {
            component.show();
        }
    }

    public void dismissLockScreen() {
        if (component != null) {
            component.dismiss();
        }
    }

    public boolean isKeepAliveActive() {
        return component == null ? false : component.isActive();
    }

}
