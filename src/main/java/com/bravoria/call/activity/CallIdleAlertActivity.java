/*
 * Builds the post-call card from the CallInfo that CallManager puts in the launch intent, then
 * hands the screen's lifecycle to that card. Resume asks it for an ad, and back and destroy reach
 * it as actions. A finish event from elsewhere closes the screen. The observer is added only once
 * the card exists and is removed in onDestroy.
 */
package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.bravoria.call.views.BaseAlertView;
import com.bravoria.call.views.CallIdleAlertView;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;

import java.io.Serializable;

/**
 * Hosts the post-call card (CallIdleAlertView) for the call passed in EXTRA_CALL_INFO, also over
 * the lock screen. The card closes the screen through the "FINISH_CALL_IDLE_ALERT_ACTIVITY" event.
 */
public class CallIdleAlertActivity extends Activity {

    public static final String EXTRA_CALL_INFO = "call_info";

    private CallIdleAlertView alertView;

    /**
     * Any event under the finish name closes the screen, whatever data comes with it.
     */
    private final NotificationObserver finishObserver = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle data) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the card appear over the keyguard right after a call on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        CallInfo info = (CallInfo) getIntent().getSerializableExtra(EXTRA_CALL_INFO);
        // Without call info there is nothing to show. The screen closes before alertView or the
        // observer are set, which is why onDestroy checks alertView for null.
        if (info == null) {
            finish();
            return;
        }
        alertView = new CallIdleAlertView(this, info);
        setContentView(alertView);
        NotificationCenter.addObserver("FINISH_CALL_IDLE_ALERT_ACTIVITY", finishObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to the screen asks the card
        // again.
        alertView.loadAdIfAllowed();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the screen stays open unless the card acts on the BACK
        // action.
        alertView.onAction(BaseAlertView.Action.BACK);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.removeObserver("FINISH_CALL_IDLE_ALERT_ACTIVITY", finishObserver);
        if (alertView != null) {
            // The card hears of the destroy only after the observer is removed, so no finish event
            // can reach it here.
            alertView.onAction(BaseAlertView.Action.ACTIVITY_DESTROY);
        }
        super.onDestroy();
    }

    /**
     * One finished call. callType: 1 outgoing, 2 missed, 3 answered; duration in seconds; callTime
     * the call's length in ms (0 for a missed call).
     */
    public static class CallInfo implements Serializable {
        public int callType;
        public String phoneNumber;
        public String contactName;
        public int duration;
        public String hintText;
        public int missedCount;
        public long callTime;
    }
}
