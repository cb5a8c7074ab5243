/*
 * Every engine request comes through call, which picks a branch by method name and passes the
 * extras to the shared ConfigManager. onCreate hands that manager the context first, so assets can
 * be opened by the time CALL_INITIALIZE arrives. The table operations answer null or 0.
 */
package net.vallara.autopilot.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.utils.ConfigManager;
import net.vallara.autopilot.utils.Logger;

/**
 * The Autopilot engine, reached through call(): CALL_INITIALIZE loads the config file named in
 * EXTRA_KEY_CONFIG_FILE_NAME from the assets, CALL_GET_VARIATION_TO_TEST_NOW answers a
 * variation's value under the key CALL_GET_VARIATION_TO_TEST_NOW (null when the topic or the
 * variation is not in the config), CALL_LOG_TOPIC_EVENT logs an event of a topic under test.
 */
public class AutopilotProvider extends ContentProvider {

    public static Uri getContentUri(Context context) {
        // The authority is the host package name plus a fixed suffix, so each app that embeds this
        // code gets its own provider address.
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.AutopilotProvider");
    }

    @Override
    public boolean onCreate() {
        ConfigManager.getInstance().init(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // Every branch reads its arguments from the extras, so without them an empty bundle is
        // answered and the config is left untouched.
        if (extras == null) {
            return result;
        }

        if ("CALL_INITIALIZE".equals(method)) {
            // This branch answers an empty bundle. A missing or unreadable file leaves no topics,
            // because loadConfig catches the error.
            ConfigManager.getInstance().loadConfig(extras.getString("EXTRA_KEY_CONFIG_FILE_NAME"));

        } else if ("CALL_GET_VARIATION_TO_TEST_NOW".equals(method)) {
            result.putSerializable("CALL_GET_VARIATION_TO_TEST_NOW", ConfigManager.getInstance().getVariation(
                    extras.getString("EXTRA_KEY_TOPIC_ID"), extras.getString("EXTRA_KEY_VARIATION_NAME")));

        } else if ("CALL_LOG_TOPIC_EVENT".equals(method)) {
            String topicID = extras.getString("EXTRA_KEY_TOPIC_ID");
            // Topic t1, event click and value 2 give "topic event t1 click = 2.0"; without
            // EXTRA_KEY_EVENT_VALUE the " = ..." part is left off.
            String event = "topic event " + topicID + " " + extras.getString("EXTRA_KEY_EVENT_NAME")
                    + (extras.containsKey("EXTRA_KEY_EVENT_VALUE") ? " = " + extras.getDouble("EXTRA_KEY_EVENT_VALUE") : "");
            // Events of topics that are not in the config are still logged, only marked as
            // ignored.
            Logger.log(ConfigManager.getInstance().hasTopic(topicID) ? event : event + " ignored: topic not under test");
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
