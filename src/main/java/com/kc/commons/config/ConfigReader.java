package com.kc.commons.config;

import com.kc.commons.json.JsonObject;
import com.kc.commons.json.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a package config file (such as a filter package's "config.kc"). The file is a JSON
 * object, for example {"effects": [{"type": "lookup", "image": "lookup.png"}]}.
 */
public final class ConfigReader {

    private ConfigReader() {
    }

    /**
     * Returns the file's top-level object, or null when the file cannot be read or is not a JSON
     * object.
     */
    public static JsonObject read(File file) {
        try {
            return JsonParser.parse(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
