/*
 * Relays a purchase screen's result. start packs the buy intent and a request code into an intent,
 * and onCreate launches the buy intent's sender for a result under that code. Whatever comes back,
 * including a launch failure, goes to WorkflowManager.onPurchaseResult, and then the activity
 * finishes.
 */
package com.tormerio.iap.workflow;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * A screen without a face that shows the store's purchase screen (the buy intent) and hands its
 * answer back to WorkflowManager, so a purchase can be started from any context.
 */
public class PurchaseActivity extends Activity {

    private static final String EXTRA_BUY_INTENT = "BUY_INTENT";
    private static final String EXTRA_REQUEST_CODE = "REQUEST_CODE";

    static void start(Context context, PendingIntent buyIntent, int requestCode) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra(EXTRA_BUY_INTENT, buyIntent);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // Needed because start may be called with a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the purchase screen. Its result still arrives
        // through onActivityResult, so the launch is not repeated.
        if (savedInstanceState != null) {
            return;
        }
        int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
        PendingIntent buyIntent = getIntent().getParcelableExtra(EXTRA_BUY_INTENT);
        try {
            startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            WorkflowManager.onPurchaseResult(requestCode, RESULT_FIRST_USER,
                    new Intent().putExtra("RESPONSE_CODE", -1004));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        WorkflowManager.onPurchaseResult(requestCode, resultCode, data);
        finish();
    }
}
