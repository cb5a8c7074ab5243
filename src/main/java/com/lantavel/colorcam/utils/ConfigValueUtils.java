/*
 * Converts loosely typed config values to int or boolean with a caller-supplied fallback, and
 * reads two application settings from HSConfig.
 */
package com.lantavel.colorcam.utils;

import com.tormerio.commons.config.HSConfig;

public class ConfigValueUtils {
    public static int toInt(Object o, int defaultValue) {
        int value = defaultValue;
        if (o != null) {
            if (o instanceof Integer) {
                value = (int) o;
            } else if (o instanceof Number) {
                // Non-integer numbers are truncated, so 3.9 gives 3. Strings must parse as a whole
                // decimal integer, or the default is kept.
                value = ((Number) o).intValue();
            } else if (o instanceof String) {
                try {
                    value = Integer.parseInt((String) o);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return value;
    }

    public static boolean toBoolean(Object o, boolean defaultValue) {
        boolean value = defaultValue;
        if (o != null) {
            // Only a real Boolean is accepted; the string "true" returns the default.
            if (o instanceof Boolean) {
                value = (boolean) o;
            }
        }
        return value;
    }

    public static String getRemoteContentDownloadUrl() {
        return HSConfig.getString("Application", "Server", "RemoteContentDownloadURL");
    }

    public static int getHomeAdPosition() {
        return HSConfig.optInteger(0, new String[]{"Application", "Home", "AdPosition"});
    }

}
