package net.vallara.sdk.common.log;

import android.content.Context;

/**
 * Debug log of the SDK's service client, written through the framework's logger.
 */
public class Logger {

    private static final String TAG = "VallaRaSdk";

    public static void log(Context context, String msg) {
        com.tormerio.commons.utils.Logger.debug(TAG, msg);
    }
}
