package com.tormerio.keyboardutils.display;

/**
 * The app's one alert slot: an alert takes it when shown and gives it back when dismissed, so no
 * two prompts stack on screen.
 */
public class AlertDisplayState {

    private static boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public static void onShow() {
        showing = true;
    }

    public static void onDismiss() {
        showing = false;
    }
}
