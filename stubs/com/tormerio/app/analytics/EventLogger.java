// Stand-in for the framework's analytics back end (com.tormerio.app.analytics): no analytics
// service can be had here, so each event is written to the log (android.util.Log) with its
// parameters.
package com.tormerio.app.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventLogger {
    private static final String TAG = "EventLogger";

    /**
     * keyValues are parameter pairs: key, value, key, value...
     */
    public static void logEvent(String event, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], i + 1 < keyValues.length ? keyValues[i + 1] : null);
        }
        Log.i(TAG, event + " " + params);
    }
}
