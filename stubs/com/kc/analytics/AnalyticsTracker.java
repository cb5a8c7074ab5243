// Stand-in for the app's analytics back end (com.kc.analytics): no analytics service can be had
// here, so each event is written to the log (android.util.Log) with its parameters.
package com.kc.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    /**
     * keyValues are parameter pairs: key, value, key, value...
     */
    public static void logEvent(String event, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], i + 1 < keyValues.length ? keyValues[i + 1] : null);
        }
        logEvent(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
