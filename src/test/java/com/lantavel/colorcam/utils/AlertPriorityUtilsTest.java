package com.lantavel.colorcam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.bravoria.call.CallAssistantSettings;
import com.lantavel.colorcam.R;
import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.framework.AppContext;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.config.HSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AlertPriorityUtilsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every session may prompt; the user once turned the call assistant off.
        HSConfig.getMap("Application", "FeaturePrompt", "ChargerLockerAlert").put("SessionInterval", 0);
        HSConfig.getMap("Application", "FeaturePrompt", "CameraLockerAlert").put("SessionInterval", 0);
        CallAssistantSettings.setCallAssistantEnabled(false);
    }

    @Test
    public void eachPriorityOpensItsFirstAlertWhoseButtonTurnsTheFeatureOn() {
        System.out.println("DBG enabled=" + CallAssistantSettings.isCallAssistantEnabled() + " showing=" + com.tormerio.keyboardutils.display.AlertDisplayState.isShowing());
        System.out.println("DBG call=" + CallAssistantAlerts.showEnableAlert(activity, true));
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
    public void noSecondAlertOpensOverOneOnScreen() {
        assertTrue(AlertPriorityUtils.openAlertByPriority(activity, 2));
        Dialog charging = ShadowDialog.getLatestDialog();

        assertFalse(AlertPriorityUtils.openAlertByPriority(activity, 1));
        assertEquals(charging, ShadowDialog.getLatestDialog());
        charging.dismiss();
    }

    private static void acceptAlert(String title) {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, ((TextView) alert.findViewById(R.id.custom_alert_title)).getText().toString());
        alert.findViewById(R.id.custom_alert_positive_button).performClick();
        assertFalse(alert.isShowing());
    }
}
