/*
 * Keeps one process-wide holder. Its config starts as the default CallConfig and its placement as
 * empty until init replaces both. init is also what registers the call listener, so no call is
 * seen before it runs.
 */
package com.bravoria.call.manager;

import com.bravoria.call.core.CallConfig;
import com.tormerio.app.framework.AppContext;

/**
 * Holds the host app's call-assistant config and the ad placement of the post-call card. init
 * also starts listening for calls.
 */
public class CallConfigManager {

    private static volatile CallConfigManager instance;

    private CallConfig config = new CallConfig();
    /**
     * Never null, because setAdPlacement turns null into an empty string.
     */
    private String adPlacement = "";

    public static CallConfigManager getInstance() {
        if (instance == null) {
            synchronized (CallConfigManager.class) {
                if (instance == null) {
                    instance = new CallConfigManager();
                }
            }
        }
        return instance;
    }

    public static void init(String adPlacement, CallConfig config) {
        // The config is swapped before listening starts, so the first finished call already reads
        // the app's switches.
        getInstance().config = config;
        setAdPlacement(adPlacement);
        CallManager.getInstance().startWatchingCalls(AppContext.getContext());
    }

    public static void setAdPlacement(String adPlacement) {
        getInstance().adPlacement = adPlacement == null ? "" : adPlacement;
    }

    public CallConfig getConfig() {
        return config;
    }

    String getAdPlacement() {
        return adPlacement;
    }
}
