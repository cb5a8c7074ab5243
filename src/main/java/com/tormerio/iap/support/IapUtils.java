/*
 * Static helpers shared by the billing code: the two worker threads, handler selection, the Play
 * billing bind intent, and decoding of billing response codes from bundles and intents into ints
 * or readable text.
 */
package com.tormerio.iap.support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tormerio.commons.utils.Logger;

public class IapUtils {

    /**
     * Both fields stay null until startThreads runs; IapManager uses billingThread for the probe
     * and queryThread for purchase queries.
     */
    public static HandlerThread billingThread;
    public static HandlerThread queryThread;

    /**
     * 启动工作所需线程
     * start the threads required to work.
     */
    public static void startThreads() {
        // Each call creates and starts two new threads and overwrites the fields.
        billingThread = new HandlerThread("IAP-Thread");
        billingThread.start();

        queryThread = new HandlerThread("IAP-Query-Thread");
        queryThread.start();
    }

    /**
     * 转化Handler
     * if the <code>handler</code> is null, we'll use the handler corresponding to current looper
     */
    public static Handler resolveHandler(Handler handler) {
        // A null handler becomes a new handler on the calling thread's looper, and threads without
        // a looper, such as plain worker threads, get the main looper instead. A non-null handler
        // is returned as it is.
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = new Handler(Looper.myLooper());
            }
        }
        return handler;
    }

    public static Intent createBillingIntent() {
        Intent intent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, as bindService requires on current
        // Android, and limits it to the Play Store app.
        intent.setPackage("com.android.vending");
        return intent;
    }

    public static String describeResponseCode(int resultCode) {
        String status;
        // Entry i of this list describes code i, for codes 0 through 8.
        String[] statusList =
                ("ResponseCode:0 desc:OK" +
                        "/ResponseCode:1 desc:User Canceled" +
                        "/ResponseCode:2 desc:Unknown" +
                        "/ResponseCode:3 desc:Billing Unavailable" +
                        "/ResponseCode:4 desc:Item unavailable" +
                        "/ResponseCode:5 desc:Developer Error" +
                        "/ResponseCode:6 desc:Error" +
                        "/ResponseCode:7 desc:Item Already Owned" +
                        "/ResponseCode:8 desc:Item not owned").split("/");

        String[] errorList =
                ("ResponseCode:0 desc:OK" +
                        "/ResponseCode:-1001 desc:Remote exception during initialization" +
                        "/ResponseCode:-1002 desc:Bad response received" +
                        "/ResponseCode:-1003 desc:Purchase signature verification failed" +
                        "/ResponseCode:-1004 desc:Send intent failed" +
                        "/ResponseCode:-1005 desc:User cancelled" +
                        "/ResponseCode:-1006 desc:Unknown purchase response" +
                        "/ResponseCode:-1007 desc:Missing token" +
                        "/ResponseCode:-1008 desc:Unknown error" +
                        "/ResponseCode:-1009 desc:Subscriptions not available" +
                        "/ResponseCode:-1010 desc:Invalid consumption attempt").split("/");

        // codes at or below -1000 are helper errors, indexed by their distance from -1000
        if (resultCode <= -1000) {
            // Example: -1003 gives index 3, "Purchase signature verification failed"; -1011 gives
            // index 11, past the 11 entries, so the generic helper text is used.
            int index = -1000 - resultCode;
            if (index >= 0 && index < errorList.length) {
                status = errorList[index];
            } else {
                status = "ResponseCode:"
                        + String.valueOf(resultCode) + " desc:Unknown IAB Helper Error";
            }
        } else if (resultCode < 0 || resultCode >= statusList.length) {
            // Codes from -999 to -1 and from 9 upward have no entry. Example: 9 gives
            // "ResponseCode:9 desc:Unknown".
            status = "ResponseCode:" + String.valueOf(resultCode)
                    + " desc:Unknown";
        } else {
            status = statusList[resultCode];
        }
        return status;
    }

    /**
     * 获取回调码
     * the object in the bundle may be an {@link java.lang.Integer} or a {@link java.lang.Long}
     *
     * @param bundle the {@link Bundle} to analyze
     * @return the response code value, or 6 if the value has an unexpected type,
     * or 0 if the code is null.
     */
    public static int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            Logger.debug("LibIAP", "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // The cast narrows a Long to its low 32 bits.
            return (int) ((Long) code).longValue();
        } else {
            Logger.debug("LibIAP", "Unexpected type for bundle response code. "
                    + code.getClass().getName());
            // 6 is the generic Error entry in describeResponseCode's list.
            return 6;
        }
    }

    /**
     * returns the response code from the given intent
     */
    public static int getResponseCodeFromIntent(Intent intent) {
        // Decodes the code the same way as getResponseCode, but reads it from the result intent's
        // extras instead of a bundle.
        Object code = intent.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            Logger.debug("LibIAP", "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            Logger.debug("LibIAP", "Unexpected type for intent response code. "
                    + code.getClass().getName());
            return 6;
        }
    }
}
