// Stand-in for the ad network's config manager (the ad network can't be had here): the config
// never changes remotely, so the listeners are kept but not called.
package net.vallara.ads.base.config;

import java.util.ArrayList;
import java.util.List;

import net.vallara.goldeneye.config.ConfigChangeListener;

public class AdConfigManager {

    private static final List<ConfigChangeListener> listeners = new ArrayList<>();

    public static synchronized void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public static void putConfig(String key, Object value) {
        synchronized (AdConfig.class) {
            AdConfig.values.put(key, value);
        }
    }
}
