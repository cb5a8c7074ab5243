/*
 * Robolectric tests of AlertPriorityUtils.openAlertByPriority, which takes an activity and a
 * priority and returns whether it put an alert dialog on screen. Setup starts the autopilot,
 * expects the first session, turns the call assistant off and grants overlay permission, so alerts
 * for the call assistant, the charging screen and the locker can all be offered. The tests check
 * which alert each priority opens, that its positive button turns the feature on, that a locker
 * alert lacking overlay permission leaves the slot free, that only one alert shows at a time, and
 * that the close button leaves the feature off.
 */
package com.lantavel.colorcam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.bravoria.call.CallAssistantSettings;
import com.lantavel.colorcam.R;
import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.SessionManager;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.keyboardutils.display.AlertDisplayState;

import net.vallara.autopilot.AutopilotTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AlertPriorityUtilsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The app's first session (the alerts prompt in sessions 1, 5, 9...); the user once turned
        // the call assistant off.
        AutopilotTest.startAutopilot(RuntimeEnvironment.getApplication());
        // A bare Activity is enough to host the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Checks the first-session assumption in the comment above, since the alerts depend on
        // which session this is.
        assertEquals(1, SessionManager.getCurrentSessionId());
        CallAssistantSettings.setCallAssistantEnabled(false);
        // Overlay permission is granted by default; one test takes it away again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void eachPriorityOpensItsFirstAlertWhoseButtonTurnsTheFeatureOn() {
        // Here priorities 1, 2 and 0 open the call assistant, charging screen and locker alerts in
        // turn; each alert is accepted and its slot freed before the next one is asked for.
        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 1));
        acceptAlert(activity.getString(R.string.call_assistant_enable_alert_title));
        assertTrue(CallAssistantSettings.isCallAssistantEnabled());

        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 2));
        acceptAlert(activity.getString(R.string.charging_enable_alert_title));
        assertTrue(ChargingPreferences.isChargingScreenEnabled());

        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 0));
        acceptAlert(CameraLockerAlertUtil.getAlertTitle());
        assertTrue(LockerEnabledPrefs.isLockerEnabled());

        // Everything is on: nothing is left to offer.
        assertFalse(AlertPriorityUtils.openAlertByPriority(activity, 0));
    }

    @Test
    public void aLockerAlertThatCannotShowWithoutOverlayPermissionLeavesTheSlotFree() {
        ShadowSettings.setCanDrawOverlays(false);
        // The return value is not checked; what matters is that no alert is left holding the slot.
        AlertPriorityUtils.openAlertByPriority(activity, 0);

        assertFalse(AlertDisplayState.isShowing());
        // With the slot free, another priority can still open its alert.
        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 1));
        // The open alert is dismissed and the looper idled so its slot is freed before the test
        // ends.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noSecondAlertOpensOverOneOnScreen() {
        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 2));
        Dialog charging = ShadowDialog.getLatestDialog();

        // A second request is refused while the charging alert shows, and the latest dialog is
        // still that one.
        assertFalse(AlertPriorityUtils.openAlertByPriority(activity, 1));
        assertEquals(charging, ShadowDialog.getLatestDialog());
        charging.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFeatureAlertClosesByItsCloseButtonAndLeavesTheFeatureOff() {
        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 1));
        Dialog alert = ShadowDialog.getLatestDialog();
        // Closing, unlike accepting, must leave the feature off and still free the slot once the
        // looper has run.
        alert.findViewById(R.id.custom_alert_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(alert.isShowing());
        assertFalse(CallAssistantSettings.isCallAssistantEnabled());
        assertFalse(AlertDisplayState.isShowing());
    }

    /**
     * Checks that the latest dialog is showing with the expected title, presses its positive
     * button, and expects the dialog to close at once.
     */
    private static void acceptAlert(String title) {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, ((TextView) alert.findViewById(R.id.custom_alert_title)).getText().toString());
        alert.findViewById(R.id.custom_alert_positive_button).performClick();
        assertFalse(alert.isShowing());
        // The dismiss listener, which frees the alert slot, runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
