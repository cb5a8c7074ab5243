/*
 * Sends a headset-plugged broadcast to the started Application and expects the app to open
 * HeadsetActivity.
 */
package com.lantavel.colorcam.application;

import android.content.Intent;

import com.tormerio.feature.headset.HeadsetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Its own class: the headset monitor is armed once per process, by the first Application started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationHeadsetTest {

    @Test
    public void aHeadsetPluggedIntoTheStartedAppOpensTheHeadsetScreen() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // In ACTION_HEADSET_PLUG, state 1 means a headset was plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Delivers the broadcast to its registered receiver before the started activity is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(HeadsetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
