package net.vallara.autopilot.utils;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the Autopilot config: the topics under test and, for each, its variations' values. The
 * config is a JSON file in the app's assets:
 * {"topics": {"topic-id": {"variation name": value, ...}, ...}}.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    private Context appContext;
    private final Map<String, Map<String, Serializable>> topics = new HashMap<>();

    public static ConfigManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Replaces the loaded topics with those of the given asset file. On a missing or unreadable
     * file no topic is left, so every variation falls back to its caller's default.
     */
    public synchronized void loadConfig(String fileName) {
        topics.clear();
        try (InputStream in = appContext.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            JSONObject topicsJson = new JSONObject(out.toString("UTF-8")).getJSONObject("topics");
            for (Iterator<String> it = topicsJson.keys(); it.hasNext(); ) {
                String topicId = it.next();
                JSONObject variationsJson = topicsJson.getJSONObject(topicId);
                Map<String, Serializable> variations = new HashMap<>();
                for (Iterator<String> names = variationsJson.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Object value = variationsJson.get(name);
                    variations.put(name, value instanceof Serializable ? (Serializable) value : value.toString());
                }
                topics.put(topicId, variations);
            }
            Logger.log("config " + fileName + " loaded, topics: " + topics.keySet());
        } catch (Exception e) {
            topics.clear();
            Logger.logError(appContext, "config " + fileName + " not loaded: " + e);
        }
    }

    /**
     * The value of the variation in the topic, or null when the topic or the variation is absent.
     */
    public synchronized Serializable getVariation(String topicId, String variationName) {
        Map<String, Serializable> variations = topics.get(topicId);
        return variations == null ? null : variations.get(variationName);
    }

    public synchronized boolean hasTopic(String topicId) {
        return topics.containsKey(topicId);
    }
}
