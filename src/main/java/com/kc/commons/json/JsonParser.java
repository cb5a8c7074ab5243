/*
 * Reads the stream into a string, lets org.json tokenize it, then copies the org.json tree into
 * the package's own JsonObject and JsonArray by recursion, turning JSONObject.NULL into Java null.
 * Syntax errors and a top-level value that is no object both surface as IOException, which
 * ConfigReader turns into null.
 */
package com.kc.commons.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a JSON document into plain Java values: JsonObject, JsonArray, String, Integer, Long,
 * Double, Boolean, and null for JSON null.
 */
public final class JsonParser {

    private JsonParser() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A document that is not a JSON object throws
     * IOException.
     */
    public static JsonObject parse(InputStream in) throws IOException {
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The text is decoded once, after all bytes are read, so a multi-byte UTF-8 character
            // split between two reads is not broken.
            text = out.toString("UTF-8");
        } finally {
            // The stream is closed in finally, so a read failure still closes it. Parse errors
            // below occur only after it is closed.
            in.close();
        }

        Object value;
        try {
            // nextValue reads one value of any kind. For example, the text "[1]" gives a JSONArray
            // and is rejected just below.
            value = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new IOException("Invalid JSON: " + e.getMessage(), e);
        }
        if (!(value instanceof JSONObject)) {
            throw new IOException("JSON document is not an object");
        }
        return toJsonObject((JSONObject) value);
    }

    private static JsonObject toJsonObject(JSONObject source) {
        JsonObject object = new JsonObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            object.put(key, toValue(source.opt(key)));
        }
        return object;
    }

    private static JsonArray toJsonArray(JSONArray source) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < source.length(); i++) {
            array.add(toValue(source.opt(i)));
        }
        return array;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toJsonArray((JSONArray) value);
        }
        // JSONObject.NULL is org.json's marker for null. Once it becomes null, a JSON null and a
        // missing key look the same to the getters.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through as org.json built them. For example, 3 stays
        // an Integer, which JsonObject.getInt reads through Number.
        return value;
    }
}
