/*
 * Checks that DismissKeyguradActivity.launchIfAllowed starts the activity only when the keyguard
 * reports itself secure. When it does start, the activity's window carries FLAG_DISMISS_KEYGUARD,
 * and it finishes a little over a second after its first pre-draw: it is still open at 500 ms and
 * finishing by 1100 ms. setUp only caches the application.
 */
package com.quatatro.lockscreen;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class DismissKeyguradActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSecureKeyguardIsDismissedByTheActivityThatClosesASecondAfterItsFirstDraw() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        DismissKeyguradActivity.launchIfAllowed(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DismissKeyguradActivity.class.getName(), started.getComponent().getClassName());
        DismissKeyguradActivity activity = Robolectric.buildActivity(DismissKeyguradActivity.class, started).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        // The first pre-draw is fired by hand. That starts the delay the main looper is then
        // advanced through.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isFinishing());
        // 500 ms plus this 600 ms brings the total to 1100 ms, past the one-second mark.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASecureKeyguardNothingStarts() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);

        DismissKeyguradActivity.launchIfAllowed(app);

        // No intent is recorded at all, so launchIfAllowed started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
