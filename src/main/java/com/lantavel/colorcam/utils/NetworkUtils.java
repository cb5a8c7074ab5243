/*
 * Reports whether any network of a given type is currently connected, using the application
 * context's connectivity service.
 */
package com.lantavel.colorcam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.app.framework.AppContext;

public class NetworkUtils {
    /**
     * connectionType is compared with NetworkInfo.getType, such as ConnectivityManager.TYPE_WIFI.
     * The first connected match returns true, and a missing service or network list returns false.
     */
    public static boolean isNetworkConnected(int connectionType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        if (networkInfos != null) {
            for (NetworkInfo info : networkInfos) {
                if (info.getState() != null && isNetworkTypeConnected(info, connectionType)) {
                    return true;
                }
            }
        }

        return false;
    }

    // A connection type of -1 matches any network type
    private static boolean isNetworkTypeConnected(NetworkInfo networkInfo, int connectionType) {
        return (connectionType == -1 || networkInfo.getType() == connectionType) && networkInfo.isConnected();
    }
}
