package com.tormerio.commons.data;

import java.util.HashMap;
import java.util.Map;

/** The key/value data that goes with a notification on the NotificationCenter. */
public class DataBundle {

    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
