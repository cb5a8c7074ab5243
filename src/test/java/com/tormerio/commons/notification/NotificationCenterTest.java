/*
 * Tests the static, name-keyed notification hub. Observers registered under a name receive that
 * name and the DataBundle posted under it, and removing an observer stops delivery. The second
 * test covers an observer that removes itself during its own callback.
 */
package com.tormerio.commons.notification;

import com.tormerio.commons.data.DataBundle;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NotificationCenterTest {

    @Test
    public void bundlePostedUnderANameReachesOnlyItsObserversUntilRemoved() {
        List<String> received = new ArrayList<>();
        // Observed as StickerFragment does, posted as StickerManager.finishUpdate does.
        NotificationObserver observer = (name, data) -> received.add(name + "=" + data.getString("key_sticker_name"));
        NotificationCenter.addObserver("sticker_update_finish", observer);
        // The same observer is added twice, yet only one delivery is expected, so a duplicate
        // registration under one name is not delivered twice.
        NotificationCenter.addObserver("sticker_update_finish", observer);

        DataBundle bundle = new DataBundle();
        bundle.putString("key_sticker_name", "cat");
        NotificationCenter.sendNotification("sticker_update_finish", bundle);
        // A post under a different name reaches none of these observers, which keeps the count at
        // 1.
        NotificationCenter.sendNotification("notification_insert_filter_finish", bundle);
        assertEquals(1, received.size());
        assertEquals("sticker_update_finish=cat", received.get(0));

        // removeObserver without a name detaches the observer, so the next post under its name
        // delivers nothing.
        NotificationCenter.removeObserver(observer);
        NotificationCenter.sendNotification("sticker_update_finish", bundle);
        assertEquals(1, received.size());
    }

    @Test
    public void observerMayRemoveItselfWhileReceiving() {
        List<String> received = new ArrayList<>();
        // A one-slot array lets the lambda refer to itself, which a lambda cannot do directly.
        NotificationObserver[] self = new NotificationObserver[1];
        self[0] = (name, data) -> {
            received.add("first");
            NotificationCenter.removeObserver(name, self[0]);
        };
        NotificationCenter.addObserver("FINISH_CALL_IDLE_ALERT_ACTIVITY", self[0]);
        NotificationCenter.addObserver("FINISH_CALL_IDLE_ALERT_ACTIVITY", (name, data) -> received.add("second"));
        NotificationCenter.sendNotification("FINISH_CALL_IDLE_ALERT_ACTIVITY");
        NotificationCenter.sendNotification("FINISH_CALL_IDLE_ALERT_ACTIVITY");
        // The first post reaches both observers in registration order, and the removal during
        // dispatch does not skip the second observer. The second post reaches only the one that
        // remains.
        assertEquals("[first, second, second]", received.toString());
    }
}
