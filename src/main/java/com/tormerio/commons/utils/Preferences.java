/*
 * Wraps one SharedPreferences file. Every factory builds a new wrapper on each call; getInstance
 * and create(Context, String) only forward to get. Each getter passes the caller's default
 * straight through, and each put or remove opens its own editor, so several puts are separate
 * writes, not one batch.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormerio.app.framework.AppContext;

/**
 * A SharedPreferences file with one-call getters and putters (each put is applied at once).
 * getDefault() and create(Context) use the app's default preferences file.
 */
public class Preferences {

    private final SharedPreferences prefs;

    private Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static Preferences get(Context context, String file) {
        // MODE_PRIVATE limits the named file to this app's uid.
        return new Preferences(context.getSharedPreferences(file, Context.MODE_PRIVATE));
    }

    public static Preferences getInstance(Context context, String file) {
        return get(context, file);
    }

    public static Preferences create(Context context, String file) {
        return get(context, file);
    }

    public static Preferences create(Context context) {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static Preferences getDefault() {
        // Takes its context from AppContext.getContext() and reads the same default file as
        // create(Context).
        return create(AppContext.getContext());
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the value, but a failed disk write is not reported to the caller.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
