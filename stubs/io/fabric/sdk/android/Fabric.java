// Stand-in for the Fabric SDK that starts the crash-reporting kit: nothing is sent anywhere, the
// start is only written to the log (android.util.Log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
    }
}
