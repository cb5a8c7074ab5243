/*
 * Initializes the shared AppContext from the application, then runs each callback with the
 * application as its Context, in the order given. ConnectionManager.request reads
 * AppContext.getContext, so this must run before any connection starts.
 */
package net.vallara.service;

import android.app.Application;
import android.content.Context;

import net.vallara.sdk.common.AppContext;

public class ServiceInitializer {

    public interface ContextCallback {
        void initialize(Context context);
    }

    public static void init(Application application, ContextCallback... contextCallback) {

        AppContext.init(application);
        for (ContextCallback callback : contextCallback) {
            callback.initialize(application);
        }
    }

}
