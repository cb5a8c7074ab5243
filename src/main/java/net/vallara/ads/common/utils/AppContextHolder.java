package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application for the ad SDK. Set by the SDK bootstrap (VallaRaSdk.init).
 */
public final class AppContextHolder {

    private static Application application;

    private AppContextHolder() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }
}
