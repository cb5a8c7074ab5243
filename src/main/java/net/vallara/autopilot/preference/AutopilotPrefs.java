/*
 * Keeps the autopilot's persisted settings and counters in one preference file named
 * PREFS_AUTO_PILOT, reached through PreferenceFile, so every get or set here becomes one or more
 * content provider calls. Most methods are a plain read or write of one key. A few combine steps:
 * read-then-write counters, a first session start that is written only once, a lazily created
 * installation UUID, and day stamps taken at local midnight. Two static fields cache the session
 * start and the server time offset in memory for the process, and are loaded from storage on first
 * use while they are still 0.
 */
package net.vallara.autopilot.preference;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Date;
import java.util.UUID;

import net.vallara.autopilot.UserProfile;
import net.vallara.autopilot.utils.AppInfoUtils;

public class AutopilotPrefs {

    /**
     * In-memory copy of the stored session start; 0 means not yet loaded, so the next
     * getSessionDuration reads it from storage.
     */
    private static long sessionStartMillis = 0;

    /**
     * Local time minus server time in milliseconds; 0 also means not loaded, so a stored offset of
     * exactly 0 is read again from storage on each call.
     */
    private static long serverTimeOffsetMillis = 0;


    /**
     * Builds a new handle on each call; the handle holds no values itself, so nothing goes stale
     * between calls.
     */
    public static PreferenceFile getPrefs(Context context) {
        return PreferenceFile.open(context, "PREFS_AUTO_PILOT");
    }


    public static void setConfigVersion(Context context, int value) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putInt("prefs_key_auto_pilot_config_version", value);
    }
    public static int getConfigVersion(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getInt("prefs_key_auto_pilot_config_version", 0);
    }


    /**
     * Updates the memory cache before storing, so getSessionDuration in this process sees the new
     * start without a provider read.
     */
    public static void setSessionStartMillis(Context context, long value) {
        sessionStartMillis = value;
        PreferenceFile prefs = getPrefs(context);
        prefs.putLong("prefs_key_session_start_time_millis", value);
    }
    public static long getSessionDuration(Context context) {
        if (sessionStartMillis == 0) {
            PreferenceFile prefs = getPrefs(context);
            // With no stored start the default is ten seconds ago, so a first call then returns
            // about 10000.
            sessionStartMillis = prefs.getLong("prefs_key_session_start_time_millis", System.currentTimeMillis() - 10 * 1000);
        }

        return System.currentTimeMillis() - sessionStartMillis;
    }


    /**
     * Server time is local time minus the offset: with an offset of 100, a local clock at 1500
     * gives 1400.
     */
    public static long getServerTimeMillis(Context context) {
        if (serverTimeOffsetMillis == 0) {
            PreferenceFile prefs = getPrefs(context);
            serverTimeOffsetMillis = prefs.getLong("prefs_key_server_time_offset", 0);
        }
        return System.currentTimeMillis() - serverTimeOffsetMillis;
    }


    public static long getServerTimeOffset(Context context) {
        if (serverTimeOffsetMillis == 0) {
            PreferenceFile prefs = getPrefs(context);
            serverTimeOffsetMillis = prefs.getLong("prefs_key_server_time_offset", 0);
        }
        return serverTimeOffsetMillis;
    }


    /**
     * Stores the difference between local time and the given server time.
     */
    public static void setServerTimeOffset(Context context, long serverTimeMillis) {
        // Non-positive server times are ignored and the old offset stays; for example, local 1000
        // and server 900 store an offset of 100.
        if (serverTimeMillis > 0) {
            serverTimeOffsetMillis = System.currentTimeMillis() - serverTimeMillis;
            PreferenceFile prefs = getPrefs(context);
            prefs.putLong("prefs_key_server_time_offset", serverTimeOffsetMillis);
        }
    }

    public static int getConnectedServerCount(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getInt("prefs_key_has_connected_to_server_count", 0);

    }

    /**
     * The read and the write are two separate provider calls; a stored 3 becomes 4.
     */
    public static void incrementConnectedServerCount(Context context){
        PreferenceFile prefs = getPrefs(context);
        int count = prefs.getInt("prefs_key_has_connected_to_server_count", 0);
        prefs.putInt("prefs_key_has_connected_to_server_count", count + 1);


    }

    public static boolean isNewInitialUser(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getBoolean("prefs_key_is_new_initial_user", false);
    }

    public static void markAsInitialUser(Context context) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putBoolean("prefs_key_is_new_initial_user", true);
    }

    /**
     * True only when the stored stamp equals today's local midnight as built by
     * markRequestedToday; a stamp from another day, or 0 when never set, gives false.
     */
    public static boolean isRequestedToday(Context context) {
        PreferenceFile prefs = getPrefs(context);
        long lastTime = prefs.getLong("prefs_key_last_request_timestamp", 0);
        Date date = new Date();
        // The deprecated Date constructor takes years since 1900 and a zero-based month, the same
        // forms getYear and getMonth return, so copying them from now gives midnight of the
        // current local day.
        Date checkDate = new Date(date.getYear(), date.getMonth(), date.getDate());
        return checkDate.getTime() == lastTime;
    }

    public static void markRequestedToday(Context context) {
        Date date = new Date();
        Date checkDate = new Date(date.getYear(), date.getMonth(), date.getDate());

        PreferenceFile prefs = getPrefs(context);
        prefs.putLong("prefs_key_last_request_timestamp", checkDate.getTime());
    }


    /**
     * Each field starts from a fresh UserProfile and is overwritten by the stored value when one
     * exists, so missing keys keep the profile's own values.
     */
    public static UserProfile getAttributionInfo(Context context) {
        UserProfile userProfile = new UserProfile();

        PreferenceFile prefs = getPrefs(context);
        userProfile.setDefault(prefs.getBoolean("publisher.is_default", userProfile.isDefault()));
        userProfile.setSearch(prefs.getBoolean("publisher.is_search", userProfile.isSearch()));
        userProfile.setCampaign(prefs.getString("publisher.campaign", userProfile.getCampaign()));
        userProfile.setCampaignId(prefs.getString("publisher.campaignID", userProfile.getCampaignId()));
        userProfile.setAdId(prefs.getString("publisher.adId", userProfile.getAdId()));
        userProfile.setAdset(prefs.getString("publisher.adset", userProfile.getAdset()));
        userProfile.setAdsetId(prefs.getString("publisher.adsetId", userProfile.getAdsetId()));
        userProfile.setAdsetSalePoint(prefs.getString("publisher.adsetSalePoint", userProfile.getAdsetSalePoint()));
        userProfile.setAgency(prefs.getString("publisher.agency", userProfile.getAgency()));
        userProfile.setMediaSource(prefs.getString("publisher.mediaSource", userProfile.getMediaSource()));
        userProfile.setDownloadChannel(prefs.getString("publisher.downloadChannel", userProfile.getDownloadChannel()));
        userProfile.setUaAge(prefs.getString("publisher.uaAge", userProfile.getUaAge()));
        // Enum values are stored as strings; valueOf throws IllegalArgumentException if the stored
        // text is not the name of a constant.
        userProfile.setGender(UserProfile.Gender.valueOf(prefs.getString("publisher.uaGender", userProfile.getGender().toString())));
        userProfile.setAcquisitionType(UserProfile.AcquisitionType.valueOf(prefs.getString("publisher.installMode", userProfile.getAcquisitionType().toString())));

        return userProfile;
    }

    public static String getInstallationUuid(Context context) {
        PreferenceFile prefs = getPrefs(context);
        String uuid = prefs.getString("app.installation.uuid", "");
        // A missing or empty value means no id yet, so a random UUID is made and stored, and later
        // calls return the stored one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.putString("app.installation.uuid", uuid);
        }
        return uuid;
    }

    public static String getCountryCode(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getString("region.countrycode", "");
    }

    public static void setCountryCode(Context context, String value) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putString("region.countrycode", value);
    }

    public static String getIpLocale(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getString("region.iplocale", "");
    }

    public static void setIpLocale(Context context, String value) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putString("region.iplocale", value);
    }

    public static int getTotalSessionCount(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getInt("session.total_session_count", 0);
    }

    public static void setTotalSessionCount(Context context, int count) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putInt("session.total_session_count", count);
    }

    public static long getFirstSessionStartMillis(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getLong("session.first_session_start_time", 0);
    }

    /**
     * Sets first session start time, if not set.
     */
    public static void setFirstSessionStartMillis(Context context, long value) {
        PreferenceFile prefs = getPrefs(context);
        // Only a missing or non-positive stored value is replaced, so the first recorded start
        // survives later calls.
        if (prefs.getLong("session.first_session_start_time", 0) <= 0){
            prefs.putLong("session.first_session_start_time", value);
        }
    }

    public static long getLastSessionEndMillis(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getLong("session.last_session_end_time", 0);
    }

    public static void setLastSessionEndMillis(Context context, long value) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putLong("session.last_session_end_time", value);
    }

    public static float getTotalUsageSeconds(Context context) {
        PreferenceFile prefs = getPrefs(context);
        return prefs.getFloat("session.total_usage_seconds", 0);
    }

    public static void setTotalUsageSeconds(Context context, float value) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putFloat("session.total_usage_seconds", value);
    }

    /**
     * Records the app version code and name and the OS release string under fixed keys.
     */
    public static void saveAppInfo(Context context) {
        PreferenceFile prefs = getPrefs(context);
        prefs.putInt("app.version.code", AppInfoUtils.getVersionCode(context));
        prefs.putString("app.version.name", AppInfoUtils.getVersionName(context));
        prefs.putString("os.version.name", Build.VERSION.RELEASE);
    }

}
