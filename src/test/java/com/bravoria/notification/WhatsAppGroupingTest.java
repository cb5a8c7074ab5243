package com.bravoria.notification;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.lantavel.colorcam.NotificationService;
import com.tormerio.app.framework.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class WhatsAppGroupingTest {

    @After
    public void tearDown() {
        NotificationCenter.getInstance().clear();
    }

    @Test
    public void twoMessagesFromOneSenderMakeOneGroup() {
        NotificationService listener = Robolectric.setupService(NotificationService.class);
        listener.onNotificationPosted(whatsApp(1, "Ann", "Hi", 1000));
        listener.onNotificationPosted(whatsApp(2, "Ann", "Are you there?", 2000));

        List<NotificationGroup> groups = NotificationCenter.getInstance().getGroups();
        assertEquals(1, groups.size());
        assertEquals("Ann", groups.get(0).title);
        assertEquals(2, groups.get(0).items.size());
        assertEquals("Are you there?", groups.get(0).items.get(1).content);
        assertEquals(2000, groups.get(0).lastTime);
    }

    private static StatusBarNotification whatsApp(int id, String sender, String text, long when) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "messages")
                .setContentTitle(sender)
                .setContentText(text)
                .setWhen(when)
                .build();
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", id, null, 10001, 0, notification,
                Process.myUserHandle(), null, when);
    }
}
