// Stand-in for the ad network's cache of express-ad loaders (the ad network can't be had here):
// one loader per activated placement.
package net.vallara.ads.expressad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.placement.AdLoader;

public class AdLoaderCache {

    private final Map<String, AdLoader> loaders = new HashMap<>();

    public synchronized void addPlacements(String... placements) {
        for (String placement : placements) {
            if (!loaders.containsKey(placement)) {
                loaders.put(placement, new AdLoader(placement));
            }
        }
    }

    /**
     * Null for a placement that was never activated.
     */
    public synchronized AdLoader getAdLoader(Context context, String placement) {
        return loaders.get(placement);
    }

    /**
     * Builds a new loader for every activated placement.
     */
    public synchronized void refresh() {
        for (String placement : loaders.keySet()) {
            loaders.put(placement, new AdLoader(placement));
        }
    }
}
