/*
 * Entry point of the Autopilot client. initialize stores one application context, sets up config,
 * event logging and session tracking, and then asks the Autopilot content provider to initialize
 * with the given config file. Variation lookups send the topic and variation name to the same
 * provider and convert the returned Serializable into the type the caller wants, falling back to
 * the caller's default when a lookup fails. initialize must run first, because every provider call
 * here uses the context it stores.
 */
package net.vallara.autopilot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import net.vallara.autopilot.core.AutopilotAssistService;
import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.ConfigManager;
import net.vallara.autopilot.utils.DebugSwitch;
import net.vallara.autopilot.utils.DeviceChecker;
import net.vallara.autopilot.utils.Logger;
import net.vallara.autopilot.utils.ProviderCaller;
import net.vallara.autopilot.session.SessionBridge;

/**
 * Autopilot 服务的主类
 */
public class Autopilot {
    /**
     * This stays null until initialize sets it, and it then serves as the guard against a second
     * initialization.
     */
    private static Context appContext; // just a app context

    /**
     * 初始化并启动 Autopilot
     *
     * @param application           Application 实例
     * @param configFileName        Autopilot 配置文件的文件名
     */
    public static void initialize(Application application, String configFileName) {
        // The test-device check comes before the already-initialized check, so it runs on every
        // call, repeated ones included.
        if (DeviceChecker.isTestDevice(application.getApplicationContext())) {
            DebugSwitch.setDebugEnabled(true);
            DebugSwitch.setDebugOptions(application.getApplicationContext(), true, true, true);
        }

        Logger.log("AutoPilot initialize，configFileName=" + configFileName);

        if (appContext != null) {
            Logger.log("AutoPilot has inited.");
            return;
        }

        // The context is stored before the config-file check, so a call with an empty name still
        // counts as initialized and later calls return early.
        appContext = application.getApplicationContext();

        // With no config file name, only the assist service starts; config, event logging,
        // sessions and the provider initialize call are all skipped.
        if (TextUtils.isEmpty(configFileName)) {
            AutopilotAssistService.start(appContext);
            return;
        }

        ConfigManager.getInstance().init(appContext);
        EventLogger.setContext(appContext);
        SessionBridge.initialize(appContext);

        // Start and stop events of every activity are forwarded to SessionBridge, which gets the
        // application context rather than the activity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                SessionBridge.onActivityStart(appContext);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                SessionBridge.onActivityStop(appContext);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // The provider is called last, after event logging and session bridging already hold the
        // context.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_CONFIG_FILE_NAME", configFileName);
        ProviderCaller.call(appContext, AutopilotProvider.getContentUri(appContext), "CALL_INITIALIZE", null, extras);
    }

    /**
     * Integer, Double and Float values widen directly, and strings are trimmed and then parsed, so
     * " 2.5 " gives 2.5. Any other type, such as Long or Boolean, leaves defaultValue.
     */
    public static double getDoubleVariation(String topicID, String variationName, double defaultValue) {
        double variationValue = defaultValue;
        try {
            Object valueObject = getVariationValue(topicID, variationName);
            if (valueObject != null) {
                if (valueObject instanceof Integer) {
                    variationValue = (Integer) valueObject;
                } else if (valueObject instanceof Double) {
                    variationValue = (Double) valueObject;
                } else if (valueObject instanceof Float) {
                    variationValue = (Float) valueObject;
                }  else if (valueObject instanceof String) {
                    variationValue = Double.parseDouble(((String) valueObject).trim());
                }
            }
        } catch (Exception e) {
            // A non-numeric string such as "abc" throws NumberFormatException; it is logged here
            // and defaultValue is returned.
            Logger.logError(appContext, "getDoubleToTestNow err occur, topicID:" + topicID + " variationName:" + variationName + " msg:" + e.toString());
        }

        return variationValue;
    }

    /**
     * Returns defaultValue when the value is missing; any other value is given as its text.
     */
    public static String getStringVariation(String topicID, String variationName, String defaultValue) {
        Object valueObject = getVariationValue(topicID, variationName);
        return valueObject == null ? defaultValue : valueObject.toString();
    }

    /**
     * This returns null both when the provider has no value and when the call fails. A null result
     * Bundle also ends here, because getSerializable throws and the exception is caught.
     */
    private static Object getVariationValue(String topicID, String variationName) {
        Object variationValue;
        try {
            Bundle extras = new Bundle();
            extras.putString("EXTRA_KEY_TOPIC_ID", topicID);
            extras.putString("EXTRA_KEY_VARIATION_NAME", variationName);
            Bundle result = ProviderCaller.call(appContext, AutopilotProvider.getContentUri(appContext), "CALL_GET_VARIATION_TO_TEST_NOW", null, extras);
            variationValue = result.getSerializable("CALL_GET_VARIATION_TO_TEST_NOW");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("exception:" + e.getMessage());
            variationValue = null;
        }
        return variationValue;
    }
}
