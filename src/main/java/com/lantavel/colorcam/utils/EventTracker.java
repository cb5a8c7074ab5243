package com.lantavel.colorcam.utils;

import com.kc.analytics.AnalyticsTracker;

/**
 * App-level events (such as "AppLaunch"), sent to the analytics back end.
 */
public class EventTracker {

    public static void track(String event) {
        AnalyticsTracker.logEvent(event);
    }
}
