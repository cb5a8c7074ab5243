/*
 * Drives the local reminder notifications by sending session-end events through NotificationCenter
 * and reading back the title of the one notification id they share. Each reminder replaces the
 * last under that id, so an unchanged title means no new reminder was posted. The interval is set
 * in the HSConfig map and put back at the end.
 */
package com.tormerio.keyboardutils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lantavel.colorcam.application.Application;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.feature.zodiac.ZodiacHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalNotificationManagerTest {

    /**
     * Every reminder uses NOTIFICATION_ID, so this returns the title of whichever reminder was
     * posted last.
     */
    private static String shownTitle(ShadowNotificationManager nm) {
        Notification notification = nm.getNotification(LocalNotificationManager.NOTIFICATION_ID);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void remindersWaitForTheIntervalAndSkipWhatIsAlreadyDoneToday() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCenter.sendNotification("hs.app.session.SESSION_END");
        assertEquals("Say cheese!", shownTitle(nm));

        // next session end within the 24 h interval: no new reminder
        NotificationCenter.sendNotification("hs.app.session.SESSION_END");
        assertEquals("Say cheese!", shownTitle(nm));

        // with no interval the next one in turn comes; today's horoscope was already looked at,
        // so the zodiac reminder is skipped
        HSConfig.getMap("Application", "LocalNotification").put("IntervalHours", 0);
        try {
            // This must run before the session end, so the zodiac reminder is already marked done
            // when the next one is picked.
            ZodiacHelper.onZodiacPageCreated();
            NotificationCenter.sendNotification("hs.app.session.SESSION_END");
            assertEquals("Make a photo shine", shownTitle(nm));
        } finally {
            // Puts the interval back to 24 hours even if an assertion above fails, so the change
            // does not outlive this test.
            HSConfig.getMap("Application", "LocalNotification").put("IntervalHours", 24);
        }
    }
}
