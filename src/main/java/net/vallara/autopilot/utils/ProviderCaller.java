package net.vallara.autopilot.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls a ContentProvider's call() method. A null context, a missing provider or a failing call
 * gives null instead of an exception.
 */
public class ProviderCaller {

    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        if (context == null || uri == null) {
            Logger.log("ProviderCaller: no context or uri for " + method);
            return null;
        }
        try {
            return context.getContentResolver().call(uri, method, arg, extras);
        } catch (Exception e) {
            Logger.log("ProviderCaller: " + method + " failed on " + uri + ": " + e);
            return null;
        }
    }
}
