/*
 * Checks what Application.onCreate starts in each process. In the main process it starts
 * PermanentService and, 10 seconds later on the main looper, stores locker_type_pref as 2. When
 * the app appears to run in its ":work" process, onCreate starts PermanentService and no other
 * service.
 */
package com.lantavel.colorcam.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.tormerio.commons.utils.Preferences;
import com.tormerio.device.permanent.PermanentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationTest {

    @Test
    public void mainProcessStartsItsServicesAndChoosesTheLockerTypeTenSecondsLater() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        boolean keepAliveStarted = false;
        // Drains the started-service queue, so PermanentService is found whatever order the starts
        // came in.
        for (Intent started = shadow.getNextStartedService(); started != null; started = shadow.getNextStartedService()) {
            if (started.getComponent() != null && PermanentService.class.getName().equals(started.getComponent().getClassName())) {
                keepAliveStarted = true;
            }
        }
        assertTrue(keepAliveStarted);

        // first run: the locker type is chosen 10 s after the start (this version gets the premium locker)
        assertFalse(Preferences.getDefault().contains("locker_type_pref"));
        // Moves the main looper's clock forward 10 s, so the delayed task that chooses the locker
        // type runs.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, Preferences.getDefault().getInt("locker_type_pref", 0));
    }

    @Test
    public void theWorkProcessStartsOnlyTheKeepAliveService() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // Empties the queue, so only the starts from the second onCreate are checked below.
        while (shadow.getNextStartedService() != null) {
            // drop the main process's starts
        }
        // Giving this pid the process name "<package>:work" makes the app see itself as that
        // process.
        ActivityManager.RunningAppProcessInfo work = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":work", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(work));

        app.onCreate();

        Intent started = shadow.getNextStartedService();
        assertEquals(PermanentService.class.getName(), started.getComponent().getClassName());
        // null means no second service was started.
        assertNull(shadow.getNextStartedService());
    }
}
