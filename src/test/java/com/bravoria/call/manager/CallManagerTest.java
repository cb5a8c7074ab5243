package com.bravoria.call.manager;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.core.CallConfig;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CallManagerTest {

    @Test
    public void missedCallOpensTheCardWhoseCallBackDialsTheNumberAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        CallConfigManager.init("LumenExpress", new CallConfig());
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(CallIdleAlertActivity.class.getName(), card.getComponent().getClassName());
        CallIdleAlertActivity.CallInfo info = (CallIdleAlertActivity.CallInfo) card.getSerializableExtra(CallIdleAlertActivity.EXTRA_CALL_INFO);
        assertEquals(2, info.callType);

        ActivityController<CallIdleAlertActivity> controller = Robolectric.buildActivity(CallIdleAlertActivity.class, card).setup();
        CallIdleAlertActivity activity = controller.get();
        assertEquals("5550100", ((TextView) activity.findViewById(R.id.alert_main_text)).getText().toString());

        activity.findViewById(R.id.alert_callback_btn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        assertTrue("the card closes after calling back", activity.isFinishing());
    }

    private static void phoneState(Application app, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
