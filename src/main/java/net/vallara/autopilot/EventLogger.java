/*
 * Forwards topic events, with an optional numeric value, to the Autopilot content provider. It
 * uses the context that Autopilot.initialize passes in through the package-private setContext.
 */
package net.vallara.autopilot;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.Logger;
import net.vallara.autopilot.utils.ProviderCaller;

/**
 * Autopilot 的日志打点类
 */
public class EventLogger {
    /**
     * This is null until setContext runs, and Autopilot calls setContext only when initialize gets
     * a non-empty config file name.
     */
    private static Context appContext;

    static void setContext(Context context) {
        appContext = context;
    }

    /**
     * 根据 topicID 和 eventName 打日志
     *
     * @param topicID 打日志所依赖的 TopicID
     * @param eventName 打的事件名称
     */
    public static void logEvent(String topicID, String eventName) {
        logEvent(topicID, eventName, null);
    }

    public static void logEvent(String topicID, String eventName, Double eventValue) {
        Bundle extras = new Bundle();

        // A null or empty topicID is rejected before any provider call, while eventName is not
        // checked.
        if (TextUtils.isEmpty(topicID)) {
            Logger.logError(appContext, "topicID must not be null. (topicID: " + topicID + ")");
            return;
        }

        extras.putString("EXTRA_KEY_TOPIC_ID", topicID);
        extras.putString("EXTRA_KEY_EVENT_NAME", eventName);
        // The value key is left out entirely when eventValue is null, which the two-argument
        // overload always passes.
        if (eventValue != null) {
            extras.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }
        ProviderCaller.call(appContext, AutopilotProvider.getContentUri(appContext),
                "CALL_LOG_TOPIC_EVENT", null, extras);
    }
}
