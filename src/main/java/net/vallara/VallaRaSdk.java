package net.vallara;

import android.app.Application;

import net.vallara.ads.common.utils.AppContextHolder;

/**
 * Bootstrap of the SDK parts: keeps the application for them. A later call replaces it.
 */
public class VallaRaSdk {

    private static final VallaRaSdk INSTANCE = new VallaRaSdk();

    private VallaRaSdk() {
    }

    public static VallaRaSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        AppContextHolder.init(application);
    }
}
