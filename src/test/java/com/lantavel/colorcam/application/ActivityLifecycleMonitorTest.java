/*
 * Checks that resuming MainActivity after a pause leaves exactly one alarm aimed at
 * ActivityLifecycleMonitor.AddBadgeReceiver, set as RTC_WAKEUP for 48 hours after the test
 * started.
 */
package com.lantavel.colorcam.application;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lantavel.colorcam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityLifecycleMonitorTest {

    @Test
    public void resumingTheMainScreenSetsTheBadgeAlarmFortyEightHoursAhead() {
        Context app = RuntimeEnvironment.getApplication();
        // Taken before the screen starts, so it is no later than the moment the alarm is
        // scheduled.
        long before = System.currentTimeMillis();
        // Pause then resume gives a resume that follows a pause, not only the first start.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("intent_extra_show_home", true)).setup()
                .pause().resume();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm badge = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm is matched by the component of the intent its PendingIntent would send;
            // alarms without one are skipped.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent() != null
                    && ActivityLifecycleMonitor.AddBadgeReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                // Fails if a second badge alarm is found.
                assertNull(badge);
                badge = alarm;
            }
        }
        assertEquals(AlarmManager.RTC_WAKEUP, badge.type);
        long delay = badge.triggerAtTime - before;
        // 48 * 3,600,000 = 172,800,000 ms, plus up to 60 s of slack for the time between reading
        // the clock and scheduling.
        assertTrue(delay >= 48 * 3600_000L && delay < 48 * 3600_000L + 60_000L);
    }
}
