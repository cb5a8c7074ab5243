/*
 * Holds two per-session flags, handled and checked, in a lazily created process-wide singleton.
 * Both flags start false and are set only through the mark methods. Both return to false when the
 * session-end notification arrives.
 */
package com.lantavel.colorcam.utils;

import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.notification.NotificationCenter;

public class SessionState {

    private boolean sessionHandled;
    private boolean sessionChecked;
    private static volatile SessionState instance;
    private SessionState() {
        sessionHandled = false;
        sessionChecked = false;
        // The observer is registered only when the single instance is built, so getInstance must
        // have been called before a session ends for this reset to happen.
        NotificationCenter.addObserver("hs.app.session.SESSION_END", (s, o) -> {
            Logger.debug("reset local variable when " + s);
            sessionHandled = false;
            sessionChecked = false;
        });
    }

    public static SessionState getInstance() {
        if (instance == null) {
            synchronized (SessionState.class) {
                if (instance == null) {
                    instance = new SessionState();
                }
            }
        }
        return instance;
    }

    public boolean isSessionHandled() {
        return sessionHandled;
    }

    public void markSessionHandled() {
        sessionHandled = true;
    }

    public boolean isSessionChecked() {
        return sessionChecked;
    }

    public void markSessionChecked() {
        sessionChecked = true;
    }

}
