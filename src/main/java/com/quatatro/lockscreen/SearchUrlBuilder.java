package com.quatatro.lockscreen;

import android.net.Uri;

import com.tormerio.commons.config.HSConfig;

/**
 * Turns a query typed on the lock screen into a search engine URL. The engine comes from config
 * Application/Locker/SearchURL, a URL whose "%s" stands for the encoded query.
 */
public class SearchUrlBuilder {

    private static final String DEFAULT_SEARCH_URL = "https://www.google.com/search?q=%s";

    private static final SearchUrlBuilder instance = new SearchUrlBuilder();

    public static SearchUrlBuilder getInstance() {
        return instance;
    }

    public String buildSearchUrl(String query) {
        String template = HSConfig.optString(DEFAULT_SEARCH_URL, "Application", "Locker", "SearchURL");
        return template.replace("%s", Uri.encode(query));
    }
}
