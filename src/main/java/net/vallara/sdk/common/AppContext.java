package net.vallara.sdk.common;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's view of the application context. It is the framework's context
 * (com.tormerio.app.framework.AppContext): init sets it, getContext reads it.
 */
public class AppContext {

    public static void init(Application application) {
        com.tormerio.app.framework.AppContext.context = application;
    }

    public static Context getContext() {
        return com.tormerio.app.framework.AppContext.getContext();
    }
}
