// Stand-in for the ad network's native ad loader (the ad network can't be had here): every load
// answers with no ad.
package net.vallara.ads.b;

import java.util.List;

import net.vallara.ads.base.AdHolder;
import net.vallara.ads.common.utils.AdError;

public class a_2 {

    public interface a_3 {
        void a(a_2 loader, List<AdHolder> ads);

        void a(a_2 loader, AdError error);
    }

    private final String placementName;

    a_2(String placementName) {
        this.placementName = placementName;
    }

    public void a(int count, a_3 listener) {
        if (listener != null) {
            listener.a(this, new AdError(1, "No fill for " + placementName));
        }
    }
}
