/*
 * Tests the lock screen that LockScreenHelper starts. With the switch in LockerSettingsActivity
 * on, a screen-off broadcast adds one LockScreenRootView window whose ViewPager shows
 * LockerMainFrame, and an upward drag on that frame removes the window and starts
 * KeepAliveService. With the switch off, screen-off adds no such window. The helpers drive the
 * settings switch through its row, count lock windows among those held by the shadow
 * WindowManager, and feed raw touch events to a view.
 */
package com.welrovan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quatatro.lockscreen.LockerSettingsActivity;
import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;
import com.welrovan.locker.LockerMainFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LockScreenHelperTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process singleton; each test starts with a new application.
        Field instance = LockScreenManager.class.getDeclaredField("instance");
        // Clearing the static field makes the next use build a new manager for this test's
        // application.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private List<View> lockWindows() {
        // The shadow lists every view added to the WindowManager; only LockScreenRootView ones
        // count as lock panels.
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        List<View> lockWindows = new ArrayList<>();
        for (View window : windowManager.getViews()) {
            if (window instanceof LockScreenRootView) {
                lockWindows.add(window);
            }
        }
        return lockWindows;
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off receiver runs when the main looper is idled, so the window exists once
        // this returns.
        shadowOf(app.getMainLooper()).idle();
    }

    private void setLockerSwitch(boolean on) {
        LockerSettingsActivity settings = Robolectric.buildActivity(LockerSettingsActivity.class).setup().get();
        View switchView = settings.findViewById(R.id.locker_enabled_button);
        // The row is clicked only when the switch differs from the wanted state, so asking for the
        // current state changes nothing.
        if (((android.widget.Checkable) switchView).isChecked() != on) {
            settings.findViewById(R.id.locker_enabled_cell).performClick();
        }
    }

    private static void touch(View view, int action, long time, float y) {
        // Every event uses down time 0 and meta state 0; x is the view's centre, so the view must
        // be laid out first or its width is 0.
        MotionEvent event = MotionEvent.obtain(0, time, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once dispatch is done.
        event.recycle();
    }

    @Test
    public void screenOffWithTheLockerOnShowsThePanelAndSlidingUpDismissesIt() {
        setLockerSwitch(true);
        LockScreenHelper.startLockScreen(app);

        screenOff();

        List<View> windows = lockWindows();
        assertEquals("the lock panel is a window", 1, windows.size());
        // The lock window's first child is the ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) windows.get(0)).getChildAt(0);
        assertEquals("the main frame is up", 1, pager.getCurrentItem());
        LockerMainFrame frame = null;
        // Searches the pager's children for LockerMainFrame; if more than one matched, the last
        // would be kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof LockerMainFrame) {
                frame = (LockerMainFrame) pager.getChildAt(i);
            }
        }
        // Measures and lays out the window at 480 × 800 so the frame has a width and height to
        // drag across; without this every size is 0.
        windows.get(0).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        windows.get(0).layout(0, 0, 480, 800);

        // A slow drag from the bottom to the top, far past a quarter of the screen.
        long start = SystemClock.uptimeMillis();
        // From y 780 to 90 the finger travels 690 px, far beyond the 200 px that is a quarter of
        // 800; one second between events keeps the drag slow.
        touch(frame, MotionEvent.ACTION_DOWN, start, 780);
        touch(frame, MotionEvent.ACTION_MOVE, start + 1000, 400);
        touch(frame, MotionEvent.ACTION_MOVE, start + 2000, 100);
        touch(frame, MotionEvent.ACTION_UP, start + 3000, 90);
        // One second of looper time lets the dismissal run its course before the window count is
        // read.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue("the lock panel is gone", lockWindows().isEmpty());
        // Dismissing the panel starts KeepAliveService, which is read from the services the
        // application started.
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals("the process is kept alive for the next screen-off",
                KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
    }

    @Test
    public void withTheLockerSwitchedOffTheScreenGoesOffWithoutALockScreen() {
        // Switching on and then off makes sure the off state comes from a click on the switch row
        // and not from its starting value.
        setLockerSwitch(true);
        setLockerSwitch(false);
        LockScreenHelper.startLockScreen(app);

        screenOff();

        // No lock window after screen-off means the helper followed the switch.
        assertTrue(lockWindows().isEmpty());
    }
}
