/*
 * Checks that a headset plug broadcast starts HeadsetActivity only when it carries state 1 and
 * HeadsetPlugMonitor has been given setPlugged(true). A state 0 broadcast, or any broadcast after
 * setPlugged(false), starts nothing.
 */
package com.tormerio.feature.headset;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class HeadsetPlugMonitorTest {

    @Test
    public void pluggingInAHeadsetOpensTheHeadsetScreenOnlyWhileMonitored() {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the monitor's reaction on; the last part of the test turns it off again with
        // false.
        HeadsetPlugMonitor.getInstance().setPlugged(true);

        // State 0 comes with an unplugged headset, so nothing may open.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // The receiver runs only once the main looper is idled, so each broadcast is followed by
        // idle() before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so the later null check sees only
        // starts made after this one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HeadsetActivity.class.getName(), started.getComponent().getClassName());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity, as a
        // receiver does.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(Robolectric.buildActivity(HeadsetActivity.class, started).setup().get()
                .findViewById(R.id.headset_title_tv));

        // With false, even a state 1 broadcast must start nothing.
        HeadsetPlugMonitor.getInstance().setPlugged(false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
