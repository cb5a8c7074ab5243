// Stand-in for the ad network's custom-UI cache (the ad network can't be had here): it keeps the
// URL per placement and downloads nothing.
package net.vallara.ads.expressad.customui;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CustomUiCache {

    public static class Entry {
        final String url;

        public Entry(String url) {
            this.url = url;
        }
    }

    private static final CustomUiCache instance = new CustomUiCache();

    private final Map<String, Entry> entries = new HashMap<>();
    private Context context;

    public static CustomUiCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void put(String placement, Entry entry) {
        entries.put(placement, entry);
    }
}
