package com.bravoria.notification;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravoria.call.R;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class NotificationAccessGuideAlertActivityTest {

    @Test
    public void enableOpensListenerSettingsWithTheGuidePopupUntilTheUserComesBack() {
        NotificationAccessGuideAlertActivity activity = Robolectric.buildActivity(NotificationAccessGuideAlertActivity.class).setup().get();
        activity.findViewById(R.id.guide_enable_btn).performClick();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        List<View> popups = popups();
        assertEquals(1, popups.size());
        assertEquals(activity.getString(R.string.app_name), ((TextView) popups.get(0).findViewById(R.id.app_name)).getText().toString());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(popups().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressingEnableTwiceShowsOneGuidePopupThatGoesAwayWhenTheUserComesBack() {
        NotificationAccessGuideAlertActivity activity = Robolectric.buildActivity(NotificationAccessGuideAlertActivity.class).setup().get();
        activity.findViewById(R.id.guide_enable_btn).performClick();
        activity.findViewById(R.id.guide_enable_btn).performClick();
        assertEquals(1, popups().size());

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(popups().isEmpty());
    }

    private static List<View> popups() {
        WindowManager windowManager = AppContext.getContext().getSystemService(WindowManager.class);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        List<View> popups = new ArrayList<>();
        for (View view : shadow.getViews()) {
            if (view instanceof NotificationPopupView) {
                popups.add(view);
            }
        }
        return popups;
    }
}
