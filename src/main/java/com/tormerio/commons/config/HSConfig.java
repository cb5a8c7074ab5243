/*
 * Parses the bundled JSON config on the first lookup into nested LinkedHashMaps and ArrayLists,
 * and keeps that tree for the life of the process. Every getter walks the tree through get with a
 * key path. It then coerces what it finds: numbers and numeric strings to int or float, booleans
 * and "true"/"false" strings to boolean, and anything unfit to the caller's default.
 */
package com.tormerio.commons.config;

import com.tormerio.app.framework.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's config, read once from the bundled assets file "config.json" into maps and lists.
 * A value is looked up by its key path, e.g. ("Application", "Home", "BannerURL"). Getters with a
 * default return it when the path is absent or its value does not fit; the others return "", 0,
 * false or an empty list/map.
 */
public class HSConfig {

    static final String CONFIG_FILE = "config.json";

    /**
     * Null until the first lookup. After that it holds the parsed tree, or an empty map if loading
     * failed, so a failed load is never retried and every lookup falls back to its default.
     */
    private static Map<String, Object> config;

    /**
     * Synchronized so that two threads doing their first lookup together do not both read and
     * parse the file.
     */
    private static synchronized Map<String, Object> getConfig() {
        if (config == null) {
            config = load();
        }
        return config;
    }

    private static Map<String, Object> load() {
        try (InputStream in = AppContext.getContext().getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until end of stream into memory, then decodes the whole as UTF-8 for the
            // parser.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return toMap(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so exists() and the getters treat it like a missing key.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Walks one key at a time, and yields null when a key is missing or sits under a non-object.
     * For example, on {"A": {"B": 3}} the path ("A", "B") gives 3, while ("A", "B", "C") gives
     * null. An empty path gives the whole tree.
     */
    private static Object get(String... path) {
        Object node = getConfig();
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(key);
        }
        return node;
    }

    public static boolean exists(String... path) {
        return get(path) != null;
    }

    /**
     * A two-string call such as getString("x", "y") resolves to this varargs method and treats "x"
     * as a key. A default must go through optString or the array overload.
     */
    public static String getString(String... path) {
        return getString("", path);
    }

    public static String getString(String defaultValue, String[] path) {
        Object value = get(path);
        // Objects and arrays give the default; numbers and booleans come back through toString,
        // e.g. 5 becomes "5".
        return value == null || value instanceof Map || value instanceof List ? defaultValue : value.toString();
    }

    public static String optString(String defaultValue, String... path) {
        return getString(defaultValue, path);
    }

    public static int getInteger(String... path) {
        return getInteger(0, path);
    }

    public static int getInteger(int defaultValue, String... path) {
        Object value = get(path);
        // intValue truncates, e.g. 2.9 gives 2. The string " 42 " is trimmed and parsed to 42,
        // while "4.5", a boolean or a missing path gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getInt(int defaultValue, String... path) {
        return getInteger(defaultValue, path);
    }

    public static int optInteger(int defaultValue, String... path) {
        return getInteger(defaultValue, path);
    }

    public static float getFloat(float defaultValue, String... path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Accepts "TRUE" or "false" in any case. A missing path becomes "null" here, and a number
        // such as 1 also gives the default.
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return defaultValue;
    }

    public static boolean optBoolean(boolean defaultValue, String... path) {
        return getBoolean(defaultValue, path);
    }

    @SuppressWarnings("rawtypes")
    public static List getList(String... path) {
        Object value = get(path);
        // A found list is the cached one, shared with later lookups; otherwise this returns a new
        // empty list.
        return value instanceof List ? (List) value : new ArrayList<>();
    }

    public static List<String> getStringList(String... path) {
        List<String> strings = new ArrayList<>();
        for (Object item : getList(path)) {
            // String.valueOf turns a JSON null item into "null".
            strings.add(String.valueOf(item));
        }
        return strings;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        Object value = get(path);
        // The fallback Collections.emptyMap() cannot be modified.
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }
}
