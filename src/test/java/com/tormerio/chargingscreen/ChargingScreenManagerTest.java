/*
 * Exercises the charging screen by sending synthetic battery broadcasts. setUp nulls the instance
 * fields of three singletons and clears the NotificationCenter observer map by reflection. It then
 * sends an unplugged battery state, initialises ChargingScreenManager and starts the lock screen.
 * Tests send sticky ACTION_BATTERY_CHANGED intents and inspect posted notifications and the views
 * attached to the window manager. With the charging screen off, plugging in offers it through a
 * notification and a popup. With it on, plugging in shows it and a full battery pushes a popup.
 * Unplugging after that popup has left must print no window-manager detach error.
 */
package com.tormerio.chargingscreen;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.battery.BatteryMonitor;
import com.tormerio.chargingscreen.popup.DisabledPlugPopup;
import com.tormerio.chargingscreen.popup.FullChargedPushPopup;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.notification.NotificationCenter;
import com.welrovan.LockScreenHelper;
import com.welrovan.LockScreenManager;
import com.welrovan.LockScreenRootView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ChargingScreenManagerTest {

    /**
     * The id the tests use to look up the charging notification and to check that it is gone.
     */
    private static final int CHARGING_NOTIFICATION_ID = 19349;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process singletons: each test starts with a new application.
        for (Class<?> singleton : new Class<?>[]{ChargingScreenManager.class, BatteryMonitor.class, LockScreenManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field observers = NotificationCenter.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((Map<?, ?>) observers.get(null)).clear();
        // Sent before init so the sticky battery state is unplugged at 60 percent when the manager
        // starts.
        battery(false, 60, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ChargingScreenManager.init(true, "Cable", "CableReportExpress");
        LockScreenHelper.startLockScreen(app);
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with an AC plug or none, the level out of a scale of
     * 100, and the status. Being sticky, it also reaches receivers registered later. The main
     * looper is idled so receivers have handled it before the test checks anything.
     */
    private void battery(boolean plugged, int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        app.sendStickyBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    /**
     * Counts attached window-manager views that are instances of the given type, subclasses
     * included.
     */
    private int windowsOf(Class<?> type) {
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        int count = 0;
        for (View window : windowManager.getViews()) {
            if (type.isInstance(window)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void pluggingInPostsTheNotificationWhoseActionEnablesTheChargingScreen() throws Exception {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        battery(true, 40, BatteryManager.BATTERY_STATUS_CHARGING);

        Notification notification = shadowOf(notificationManager).getNotification(CHARGING_NOTIFICATION_ID);
        assertNotNull("the charging notification offers the charging screen", notification);
        assertEquals("the plug popup offers it too", 1, windowsOf(DisabledPlugPopup.class));
        // The content intent targets ChargingReceiver. Its saved intent is then handed to a new
        // receiver directly rather than firing the PendingIntent.
        Intent action = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChargingReceiver.class.getName(), action.getComponent().getClassName());

        new ChargingReceiver().onReceive(app, action);
        shadowOf(app.getMainLooper()).idle();

        assertTrue(ChargingPreferences.isChargingScreenEnabled());
        assertNull("the notification is done", shadowOf(notificationManager).getNotification(CHARGING_NOTIFICATION_ID));
        assertEquals("the popup is gone", 0, windowsOf(DisabledPlugPopup.class));
        assertEquals("the charging screen shows", 1, windowsOf(LockScreenRootView.class));
    }

    @Test
    public void startedWhileChargingTheNotificationIsPostedAtOnce() throws Exception {
        // Only ChargingScreenManager and BatteryMonitor are rebuilt, so they start against the
        // USB-plugged sticky state; the lock-screen manager from setUp is kept.
        for (Class<?> singleton : new Class<?>[]{ChargingScreenManager.class, BatteryMonitor.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Only the plug and level 30 are set, with no status extra.
        Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED);
        charging.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        charging.putExtra(BatteryManager.EXTRA_LEVEL, 30);
        app.sendStickyBroadcast(charging);

        // The notification is checked with no looper idle in between, so it must be posted during
        // init itself.
        ChargingScreenManager.init(true, "Cable", "CableReportExpress");

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(CHARGING_NOTIFICATION_ID));
    }

    @Test
    public void withTheChargingScreenOnPluggingInShowsItAndAFullBatteryPushesThePopup() {
        ChargingPreferences.setChargingScreenEnabled(true);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        battery(true, 95, BatteryManager.BATTERY_STATUS_CHARGING);

        assertEquals("the charging screen shows", 1, windowsOf(LockScreenRootView.class));
        assertEquals(0, windowsOf(DisabledPlugPopup.class));
        assertNull("no offer to enable what is on", shadowOf(notificationManager).getNotification(CHARGING_NOTIFICATION_ID));

        // Status FULL at level 100 while still plugged; the monitor must then not report a
        // discharging state.
        battery(true, 100, BatteryManager.BATTERY_STATUS_FULL);

        assertEquals("the full-charge popup", 1, windowsOf(FullChargedPushPopup.class));
        assertFalse(BatteryMonitor.getInstance().getChargingState() == BatteryMonitor.ChargingState.STATE_DISCHARGING);
    }

    @Test
    public void unpluggingAfterTheFullChargePopupHasGoneLogsNoError() {
        ChargingPreferences.setChargingScreenEnabled(true);
        battery(true, 95, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(true, 100, BatteryManager.BATTERY_STATUS_FULL);
        // Advances six seconds, within which the full-charge popup removes itself.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("the popup has gone by itself", 0, windowsOf(FullChargedPushPopup.class));

        // System.err is captured only around the unplug and restored in finally, so a failure
        // cannot leave it redirected. The captured text doubles as the assertion message.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            battery(false, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("not attached to window manager"));
    }
}
