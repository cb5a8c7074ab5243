// Stand-in for the SDK's analytics back end (net.vallara.common.analytics): no analytics service
// can be had here, so each event is written to the log (android.util.Log) with its parameters.
package net.vallara.common.analytics;

import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String event, String key, String value) {
        logEvent(event, Collections.singletonMap(key, value));
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
