/*
 * Drives two BaseActivity subclasses through start and stop to check session tracking. The first
 * started activity opens a session, raising SessionManager's id by one and broadcasting
 * SESSION_START. Only the stop of the last started activity sends SESSION_END. A receiver
 * registered here collects the action strings in order. SessionState's handled flag, set
 * beforehand, stays set during the session and is cleared after it ends. Starting an activity
 * again opens session id + 2.
 */
package com.tormerio.app.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lantavel.colorcam.utils.SessionState;
import com.tormerio.app.framework.activity.BaseActivity;

import net.vallara.autopilot.AutopilotTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ActivityLifecycleTrackerTest {

    /**
     * Empty subclasses, so all behaviour under test comes from BaseActivity.
     */
    public static class ScreenA extends BaseActivity {
    }

    public static class ScreenB extends BaseActivity {
    }

    @Test
    public void firstStartBeginsAndLastStopEndsTheSession() {
        // Autopilot counts the sessions; Application.onCreate starts it.
        AutopilotTest.startAutopilot((Application) AppContext.getContext());
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ActivityLifecycleTracker.SESSION_START);
        filter.addAction(ActivityLifecycleTracker.SESSION_END);
        AppContext.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // SessionState is reset by the SESSION_END notification.
        SessionState.getInstance().markSessionHandled();
        // Read before any activity starts, so the checks count sessions relative to whatever
        // earlier code left.
        int sessionBefore = SessionManager.getCurrentSessionId();

        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        ActivityController<ScreenB> b = Robolectric.buildActivity(ScreenB.class).setup();
        // Stopping A while B is still started must not end the session, so the only broadcast so
        // far is the start.
        a.pause().stop();
        // Runs posted main-looper work so broadcasts reach the receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sessionBefore + 1, SessionManager.getCurrentSessionId());
        assertEquals("[hs.app.session.SESSION_START]", broadcasts.toString());
        assertTrue(SessionState.getInstance().isSessionHandled());

        // B is the last started activity, so its stop ends the session.
        b.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[hs.app.session.SESSION_START, hs.app.session.SESSION_END]", broadcasts.toString());
        assertFalse(SessionState.getInstance().isSessionHandled());

        // Coming back starts the next session.
        a.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sessionBefore + 2, SessionManager.getCurrentSessionId());
        // Coming back adds exactly one broadcast: start, end, start.
        assertEquals(3, broadcasts.size());
    }
}
