/*
 * Each call opens, in private mode, the preferences file named in the extras and acts on the one
 * key given. Get methods return their value in the result bundle, and put methods store it with
 * apply and return an empty bundle. Method names the switch does not list do nothing and also get
 * an empty bundle.
 */
package net.vallara.autopilot.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Serves PreferenceFile: each call reads or writes one key of the SharedPreferences file named in
 * EXTRA_FILE_NAME, in this provider's process, so every process sees the same values. Gets answer
 * the value (or EXTRA_DEFAULT_VALUE) under EXTRA_VALUE; puts store EXTRA_VALUE.
 */
public class PreferenceProvider extends ContentProvider {

    public static Uri getBaseUri(Context context) {
        // The suffix differs from the AutopilotProvider authority, so both providers can live in
        // one app under the same package name.
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.PreferenceProvider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // The file name and the key both come from the extras, so without extras nothing is read
        // or written.
        if (extras == null) {
            return result;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(extras.getString("EXTRA_FILE_NAME"), Context.MODE_PRIVATE);
        String key = extras.getString("EXTRA_KEY");

        switch (method) {
            case "METHOD_GET_INT":
                // A missing EXTRA_DEFAULT_VALUE falls back to Bundle's own default for the type: 0
                // for int, long and float, null for string and false for boolean.
                result.putInt("EXTRA_VALUE", prefs.getInt(key, extras.getInt("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_STRING":
                result.putString("EXTRA_VALUE", prefs.getString(key, extras.getString("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_LONG":
                result.putLong("EXTRA_VALUE", prefs.getLong(key, extras.getLong("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_FLOAT":
                result.putFloat("EXTRA_VALUE", prefs.getFloat(key, extras.getFloat("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_BOOLEAN":
                result.putBoolean("EXTRA_VALUE", prefs.getBoolean(key, extras.getBoolean("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_PUT_STRING":
                // apply updates the in-memory values at once and writes to disk in the background,
                // so a later get through this provider already sees the value. A missing
                // EXTRA_VALUE stores null, which SharedPreferences treats as removing the key.
                prefs.edit().putString(key, extras.getString("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_INT":
                prefs.edit().putInt(key, extras.getInt("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_LONG":
                prefs.edit().putLong(key, extras.getLong("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_BOOLEAN":
                prefs.edit().putBoolean(key, extras.getBoolean("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_FLOAT":
                prefs.edit().putFloat(key, extras.getFloat("EXTRA_VALUE")).apply();
                break;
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
