package com.kc.commons.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object read by JsonParser. Getters return null (0 for numbers) when the key is absent or
 * holds another type.
 */
public class JsonObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public JsonArray getJsonArray(String key) {
        Object value = values.get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }
}
