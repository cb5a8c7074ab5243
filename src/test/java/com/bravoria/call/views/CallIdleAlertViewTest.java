package com.bravoria.call.views;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravoria.call.activity.CallIdleAlertActivity;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CallIdleAlertViewTest {

    @After
    public void tearDown() {
        HSConfig.getMap("Application", "ScreenFlash", "CallAssistant").put("CallAssistantCloseByClickOutside", false);
    }

    @Test
    public void touchOutsideTheCardClosesItWhenTheCallAssistantConfigSaysSo() {
        HSConfig.getMap("Application", "ScreenFlash", "CallAssistant").put("CallAssistantCloseByClickOutside", true);
        CallIdleAlertActivity.CallInfo info = new CallIdleAlertActivity.CallInfo();
        info.callType = 1;
        info.phoneNumber = "5550100";
        info.callTime = 75000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallIdleAlertActivity.class)
                .putExtra(CallIdleAlertActivity.EXTRA_CALL_INFO, info);
        CallIdleAlertActivity activity = Robolectric.buildActivity(CallIdleAlertActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        assertTrue(activity.isFinishing());
    }
}
