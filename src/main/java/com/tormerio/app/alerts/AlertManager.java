package com.tormerio.app.alerts;

/**
 * Paces the app's prompts by session: a new session lets each once-a-session alert show again.
 */
public class AlertManager {

    public static void onSessionStart() {
        RateAlert.onSessionStart();
    }
}
