/*
 * Tests Autopilot after starting it the way the application does: variations read from the
 * configuration with a caller default, topic events written to the log, and sessions counted by
 * SessionBridge from activity start and stop. startAutopilot clears static state left by earlier
 * tests and registers the providers and the session receiver when the manifest has none. It then
 * initializes Autopilot from a named config file. actions lists the broadcasts the application
 * sent, in order, so the tests can check both the autopilot and the hs.app.session broadcasts.
 */
package net.vallara.autopilot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tormerio.app.framework.ActivityLifecycleTracker;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;

import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.preference.AutopilotPrefs;
import net.vallara.autopilot.preference.PreferenceProvider;
import net.vallara.autopilot.session.SessionBridge;
import net.vallara.autopilot.session.SessionManager;
import net.vallara.autopilot.session.SessionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutopilotTest {
    private Application app;

    /**
     * Starts Autopilot on the app as Application.onCreate does, with the providers and the session
     * receiver registered under the manifest's names unless the manifest already declares them.
     */
    public static void startAutopilot(Application app) {
        // Both hold the application of an earlier test in this JVM.
        ReflectionHelpers.setStaticField(Autopilot.class, "appContext", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        // Only SessionProvider's authority is checked; if the manifest lacks it, all three
        // providers and the receiver are set up by hand.
        if (app.getPackageManager().resolveContentProvider(SessionProvider.getBaseUri(app).getAuthority(), 0) == null) {
            Robolectric.setupContentProvider(SessionProvider.class, SessionProvider.getBaseUri(app).getAuthority());
            Robolectric.setupContentProvider(PreferenceProvider.class, PreferenceProvider.getBaseUri(app).getAuthority());
            Robolectric.setupContentProvider(AutopilotProvider.class, AutopilotProvider.getContentUri(app).getAuthority());
            // The receiver gets both autopilot session actions, start and end;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            IntentFilter filter = new IntentFilter("net.appcloundbox.autopilot.SESSION_START");
            filter.addAction("net.appcloundbox.autopilot.SESSION_END");
            app.registerReceiver(new ActivityLifecycleTracker.SessionReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Runs after the providers are set up, so they exist by the time Autopilot starts.
        Autopilot.initialize(app, "Autopilot_10002_Config_test_20171201_203514.json");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a freshly started Autopilot on its own application.
        startAutopilot(app);
    }

    @Test
    public void variationComesFromTheConfigOrFallsBackToTheDefault() {
        // The topic is in the config, so its value 0.0 wins over the default 1.0; a delta of 0
        // asks for an exact match.
        assertEquals(0.0, Autopilot.getDoubleVariation("topic-1510648603497", "download_test_enabled", 1.0), 0);
        // A topic the config lacks gives back the caller's default, 2.5.
        assertEquals(2.5, Autopilot.getDoubleVariation("topic-absent", "download_test_enabled", 2.5), 0);
    }

    @Test
    public void topicEventIsLoggedByTheEngine() {
        EventLogger.logEvent("topic-1510648603497", "alert_show");
        EventLogger.logEvent("topic-absent", "alert_show", 2.0);
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps log lines by tag, so the engine's messages can be read back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Autopilot")) {
            messages.add(item.msg);
        }
        // The configured topic's event is logged plainly, while the absent topic's event, with its
        // value 2.0, is logged as ignored.
        assertTrue(messages.contains("topic event topic-1510648603497 alert_show"));
        assertTrue(messages.contains("topic event topic-absent alert_show = 2.0 ignored: topic not under test"));
    }

    @Test
    public void activityStartAndStopCountASessionAndSendTheBroadcasts() {
        List<String> events = new ArrayList<>();
        // One observer for both names records the order in which the NotificationCenter events
        // arrive.
        NotificationObserver observer = (name, data) -> events.add(name);
        NotificationCenter.addObserver(ActivityLifecycleTracker.SESSION_START, observer);
        NotificationCenter.addObserver(ActivityLifecycleTracker.SESSION_END, observer);

        // setup() runs create, start and resume, which begins a session.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The session broadcasts go through the main looper, so it is idled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first session after the fresh start has id 1.
        assertEquals(1, SessionBridge.getCurrentSessionId(app));
        assertEquals("[hs.app.session.SESSION_START]", events.toString());
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Each autopilot broadcast is followed by its hs.app.session counterpart, with the start
        // pair before the end pair.
        assertEquals("[net.appcloundbox.autopilot.SESSION_START, hs.app.session.SESSION_START,"
                + " net.appcloundbox.autopilot.SESSION_END, hs.app.session.SESSION_END]", actions().toString());
        // NotificationCenter delivers only the hs.app.session names to the observer.
        assertEquals("[hs.app.session.SESSION_START, hs.app.session.SESSION_END]", events.toString());

        // A new start opens session 2 at once, with no looper idle in between.
        activity.start();
        assertEquals(2, SessionBridge.getCurrentSessionId(app));
        NotificationCenter.removeObserver(observer);
    }

    @Test
    public void secondStopNeitherAddsUsageTimeNorEndsTheSessionAgain() throws InterruptedException {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // This stop ends the session and adds its usage time.
        activity.pause().stop();
        float usage = AutopilotPrefs.getTotalUsageSeconds(app);
        // the usage time counts whole seconds of the wall clock
        Thread.sleep(1000);

        // a stop that no start matches, as the bridge gets it
        SessionBridge.onActivityStop(app);
        shadowOf(Looper.getMainLooper()).idle();

        // The unmatched stop added no usage even after a full second, and the SESSION_END
        // broadcast went out only once.
        assertEquals(usage, AutopilotPrefs.getTotalUsageSeconds(app), 0f);
        assertEquals(1, java.util.Collections.frequency(actions(), "net.appcloundbox.autopilot.SESSION_END"));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // getBroadcastIntents gives every intent the application broadcast during the test, in the
        // order it was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
