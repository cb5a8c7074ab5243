/*
 * Reads and writes typed values in a named preference file by sending each request to a content
 * provider through ProviderCaller instead of touching storage directly. Each method packs the file
 * name, the key and either the default (for gets) or the value (for puts) into a Bundle under
 * fixed extra names, and names the operation with a METHOD_ string. Getters fall back to the
 * caller's default when the call returns null or the result lacks EXTRA_VALUE, and putters ignore
 * the result. Instances are made only through open and carry no cache, so each access is a fresh
 * call.
 */
package net.vallara.autopilot.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.utils.ProviderCaller;

/**
 * Class of preference file to be accessed in
 * content provider.
 */
@TargetApi(9)
public class PreferenceFile {

    private String fileName;
    private Context context;
    /**
     * Static, so all instances share the URI resolved from the first context that reaches
     * getProviderUri; later contexts do not change it.
     */
    private static Uri cachedUri;


    /**
     * Only wraps the arguments; no file is opened or checked here.
     */
    public static PreferenceFile open(Context context, String fileName) {
        return new PreferenceFile(context, fileName);
    }


    /**
     * Resolves the provider URI from PreferenceProvider on first use and keeps it for the process.
     */
    private static Uri getProviderUri(Context context) {
        if (cachedUri == null) {
            cachedUri = PreferenceProvider.getBaseUri(context);
        }
        return cachedUri;
    }




    /**
     * Cannot be created manually.
     */
    private PreferenceFile(Context context, String fileName) {
        this.fileName = fileName;
        this.context = context;
    }



    public int getInt(String key, int defaultValue) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        // The default travels with the request and is also kept here for the case where no result
        // comes back.
        args.putInt("EXTRA_DEFAULT_VALUE", defaultValue);

        int valueInt = defaultValue;
        // A null Bundle from the call leaves the default in place, and a Bundle without
        // EXTRA_VALUE also yields the default through the lookup below.
        Bundle resultBundle = ProviderCaller.call(context, getProviderUri(context),
                "METHOD_GET_INT", null, args);
        if (resultBundle != null) {
            valueInt = resultBundle.getInt("EXTRA_VALUE", defaultValue);
        }

        return valueInt;
    }


    public String getString(String key, String defaultValue) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putString("EXTRA_DEFAULT_VALUE", defaultValue);

        String valueString = defaultValue;
        Bundle resultBundle = ProviderCaller.call(context, getProviderUri(context),
                "METHOD_GET_STRING", null, args);
        if (resultBundle != null) {
            // Bundle.getString with a default returns that default when the key is absent or
            // mapped to null.
            valueString = resultBundle.getString("EXTRA_VALUE", defaultValue);
        }

        return valueString;
    }


    public long getLong(String key, long defaultValue) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putLong("EXTRA_DEFAULT_VALUE", defaultValue);

        long valueLong = defaultValue;
        Bundle resultBundle = ProviderCaller.call(context, getProviderUri(context),
                "METHOD_GET_LONG", null, args);
        if (resultBundle != null) {
            valueLong = resultBundle.getLong("EXTRA_VALUE", defaultValue);
        }

        return valueLong;
    }


    public float getFloat(String key, float defaultValue) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putFloat("EXTRA_DEFAULT_VALUE", defaultValue);

        float valueFloat = defaultValue;
        Bundle resultBundle = ProviderCaller.call(context, getProviderUri(context),
                "METHOD_GET_FLOAT", null, args);
        if (resultBundle != null) {
            valueFloat = resultBundle.getFloat("EXTRA_VALUE", defaultValue);
        }

        return valueFloat;
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putBoolean("EXTRA_DEFAULT_VALUE", defaultValue);

        boolean valueBoolean = defaultValue;
        Bundle resultBundle = ProviderCaller.call(context, getProviderUri(context),
                "METHOD_GET_BOOLEAN", null, args);
        if (resultBundle != null) {
            valueBoolean = resultBundle.getBoolean("EXTRA_VALUE", defaultValue);
        }

        return valueBoolean;
    }


    public void putString(String key, String value) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putString("EXTRA_VALUE", value);

        // The returned Bundle is discarded, so the caller gets no sign of whether the write
        // happened.
        ProviderCaller.call(context, getProviderUri(context),
                "METHOD_PUT_STRING", null, args);
    }



    public void putInt(String key, int value) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putInt("EXTRA_VALUE", value);

        ProviderCaller.call(context, getProviderUri(context),
                "METHOD_PUT_INT", null, args);
    }


    public void putLong(String key, long value) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putLong("EXTRA_VALUE", value);

        ProviderCaller.call(context, getProviderUri(context),
                "METHOD_PUT_LONG", null, args);
    }


    public void putBoolean(String key, boolean value) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putBoolean("EXTRA_VALUE", value);

        ProviderCaller.call(context, getProviderUri(context),
                "METHOD_PUT_BOOLEAN", null, args);
    }


    public void putFloat(String key, float value) {
        Bundle args = new Bundle();
        args.putString("EXTRA_FILE_NAME", fileName);
        args.putString("EXTRA_KEY", key);
        args.putFloat("EXTRA_VALUE", value);

        ProviderCaller.call(context, getProviderUri(context),
                "METHOD_PUT_FLOAT", null, args);
    }


}
