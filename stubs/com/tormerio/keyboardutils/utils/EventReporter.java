// Stand-in for the ad network's placement reporting (the ad network can't be had here): a report
// that a placement could have shown an ad goes to the log only.
package com.tormerio.keyboardutils.utils;

import android.util.Log;

public class EventReporter {

    public static void report(String placement) {
        Log.d("EventReporter", "ad chance: " + placement);
    }
}
