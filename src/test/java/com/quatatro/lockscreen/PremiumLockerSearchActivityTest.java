/*
 * Runs with the app's full Application, lets its first-start delay pass, enables the locker and
 * sends SCREEN_OFF so the lock window is added to the window manager. Tapping the search entry on
 * that window removes the lock window and starts PremiumLockerSearchActivity. Typing a query there
 * and pressing the search button starts a VIEW intent for the search results page, with the query
 * percent-encoded.
 */
package com.quatatro.lockscreen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.tormerio.keyboardutils.R;
import com.welrovan.LockScreenRootView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.lantavel.colorcam.application.Application.class)
public class PremiumLockerSearchActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver the manifest declares for "com.kc.search".
        if (app.getPackageManager().queryBroadcastReceivers(new Intent("com.kc.search").setPackage(app.getPackageName()), 0).isEmpty()) {
            app.registerReceiver(new SearchIntentReceiver(), new IntentFilter("com.kc.search"));
        }
    }

    /**
     * Scans the views added through the window manager and returns the first LockScreenRootView,
     * or null when none is attached. Null is how the test sees that the lock screen has closed.
     */
    private View lockWindow() {
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews()) {
            if (window instanceof LockScreenRootView) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void aNewInstallsLockScreenHasTheSearchAndAQueryOpensTheSearchEnginesResults() {
        // the app, started for the first time, chooses its locker type 10 s later
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The locker is enabled after the delay and before the screen-off broadcast that brings up
        // the lock window.
        LockerEnabledPrefs.setLockerEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the posted main-thread work so the window is attached before it is looked up.
        shadowOf(app.getMainLooper()).idle();

        View searchEntry = lockWindow().findViewById(R.id.locker_search_entry);
        assertEquals(View.VISIBLE, searchEntry.getVisibility());
        searchEntry.performClick();
        shadowOf(app.getMainLooper()).idle();

        assertEquals("the lock screen makes way", null, lockWindow());
        Intent searchScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumLockerSearchActivity.class.getName(), searchScreen.getComponent().getClassName());

        PremiumLockerSearchActivity search = Robolectric.buildActivity(PremiumLockerSearchActivity.class, searchScreen).setup().get();
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("cute cats");
        search.findViewById(R.id.search_button_image).performClick();
        shadowOf(app.getMainLooper()).idle();

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull("the results open in a browser tab", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The space in the query is encoded as %20.
        assertEquals("https://www.google.com/search?q=cute%20cats", browser.getDataString());
    }
}
