// Stand-in for the ad network's custom-UI URL choice (the ad network can't be had here): one URL,
// or one per screen size.
package net.vallara.ads.expressad;

import android.content.Context;
import android.content.res.Configuration;

public class CustomUiUrlResolver {

    private final String smallUrl;
    private final String normalUrl;
    private final String largeUrl;

    public CustomUiUrlResolver(String url) {
        this(url, url, url);
    }

    public CustomUiUrlResolver(String smallUrl, String normalUrl, String largeUrl) {
        this.smallUrl = smallUrl;
        this.normalUrl = normalUrl;
        this.largeUrl = largeUrl;
    }

    public String resolve(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return smallUrl;
        }
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return largeUrl;
        }
        return normalUrl;
    }
}
