package com.tormerio.app.framework;

import net.vallara.autopilot.preference.AutopilotPrefs;

/**
 * Numbers the app sessions. A session runs from the start of the app's first visible activity to
 * the stop of its last one; Autopilot's SessionManager counts them (see ActivityLifecycleTracker)
 * and keeps the number across launches.
 */
public class SessionManager {

    /** The number of the current (or last) session: 1 for the first session, 0 before any. */
    public static int getCurrentSessionId() {
        return AutopilotPrefs.getTotalSessionCount(AppContext.getContext());
    }
}
