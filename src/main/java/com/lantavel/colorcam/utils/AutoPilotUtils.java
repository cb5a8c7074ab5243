package com.lantavel.colorcam.utils;

import android.text.TextUtils;

import net.vallara.autopilot.Autopilot;
import net.vallara.autopilot.EventLogger;

/**
 * The app's A/B tests (autopilot topics): the alert test of topic-1510648603497 (when and with
 * which texts the enable-feature alert shows) and the events the other topics count.
 */
public final class AutoPilotUtils {

    private static final String ALERT_TOPIC = "topic-1510648603497";

    private AutoPilotUtils() {
    }

    /**
     * The variation's text, or defaultValue while the topic does not set it.
     */
    public static String withDefault(String topicId, String variationName, String defaultValue) {
        return Autopilot.getStringVariation(topicId, variationName, defaultValue);
    }

    public static void logEvent(String topicId, String eventName) {
        EventLogger.logEvent(topicId, eventName);
    }

    /**
     * The download test: locked content asks to enable the locker with the test's texts.
     */
    public static boolean isDownloadTestEnabled() {
        return Autopilot.getDoubleVariation(ALERT_TOPIC, "download_test_enabled", 0) == 1;
    }

    /**
     * When the alert shows: "session_start", "save_page", "download_alert" or "no_alert".
     */
    public static String fetchAlertOccasion() {
        return withDefault(ALERT_TOPIC, "alert_occasion", "");
    }

    public static boolean isNoAlert() {
        return TextUtils.equals(fetchAlertOccasion(), "no_alert");
    }

    public static boolean isAlertEnabled() {
        return !isNoAlert();
    }

    /**
     * Counts a chance to show the alert at the test's occasion; true when it may show.
     */
    public static boolean shouldShowAlert() {
        if (!isAlertEnabled()) {
            return false;
        }
        logEvent(ALERT_TOPIC, "alert_should_show");
        return true;
    }

    public static void onAlertOkClicked() {
        logEvent(ALERT_TOPIC, "alert_ok_clicked");
    }

    public static String getAlertTitle() {
        return CameraLockerAlertUtil.getAlertTitle();
    }

    public static String getAlertMessage() {
        return CameraLockerAlertUtil.getAlertMessage();
    }

    public static String getAlertButtonText() {
        return CameraLockerAlertUtil.getAlertButtonText();
    }
}
