/*
 * Holds the values JsonParser added, in document order. Every getter returns null alike for an
 * index out of range, a JSON null, or a value of another type, so size() is the only way to tell
 * them apart.
 */
package com.kc.commons.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read by JsonParser. Reading past the end gives null.
 */
public class JsonArray {

    private final List<Object> values = new ArrayList<>();

    void add(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public Object get(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public JsonObject getJsonObject(int index) {
        Object value = get(index);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    public String getString(int index) {
        Object value = get(index);
        return value instanceof String ? (String) value : null;
    }
}
