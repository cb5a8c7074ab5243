// Stand-in for the ad network's ad config (the ad network can't be had here): no remote ad
// config is fetched, so it holds only what AdConfigManager.putConfig stores.
package net.vallara.ads.base.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdConfig {

    static final Map<String, Object> values = new HashMap<>();

    public static synchronized boolean exists(String[] path) {
        Object node = values;
        for (String key : path) {
            if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(key)) {
                return false;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static synchronized Map<String, ?> getSection(String key) {
        Object section = values.get(key);
        return section instanceof Map ? (Map<String, ?>) section : Collections.<String, Object>emptyMap();
    }
}
