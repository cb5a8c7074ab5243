/*
 * Tests two reminder notifications. A session-end event sent through NotificationCenter posts one
 * notification, and its tap intent targets NotificationBroadcastReceiver. Handing that intent to
 * the receiver opens MainActivity with the camera action. A "ScreenLocker" action turns the locker
 * on and shows a toast without starting any screen.
 */
package com.lantavel.colorcam.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.commons.notification.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationBroadcastReceiverTest {

    @Test
    public void theTakePhotoReminderShownAtSessionEndOpensTheCameraPage() {
        Context app = RuntimeEnvironment.getApplication();
        // The notification is counted right after this call, so posting it needs no looper run.
        NotificationCenter.sendNotification("hs.app.session.SESSION_END");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The tap intent is read from the notification's content PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), tap.getComponent().getClassName());

        // The test delivers the tap intent to the receiver itself.
        new NotificationBroadcastReceiver().onReceive(app, tap);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.lantavel.colorcam.open.camera", started.getAction());
    }

    @Test
    public void theScreenLockerReminderSwitchesTheLockerOn() {
        Context app = RuntimeEnvironment.getApplication();
        // Establishes the locker is off beforehand, so the switch-on below is due to the receiver.
        assertFalse(LockerEnabledPrefs.isLockerEnabled());

        new NotificationBroadcastReceiver().onReceive(app, new Intent(app, NotificationBroadcastReceiver.class)
                .putExtra("actionType", "ScreenLocker").putExtra("name", ""));

        assertTrue(LockerEnabledPrefs.isLockerEnabled());
        assertEquals(app.getString(R.string.screen_locker_enable_alert_toast), ShadowToast.getTextOfLatestToast());
        // Shows that this reminder acts in place, with a toast, instead of opening a screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
