/*
 * Holds purchases whose server check must be retried, and replays them. addPendingPurchase puts a
 * record on one static queue shared by every instance, and processPendingQueries drains that
 * queue, handing each record to PurchaseVerifier with a handler on the billing thread. A success
 * asks IapManager to run its task. A failure with any code but 400 puts the record back for a
 * later run.
 */
package com.tormerio.iap.workflow;

import android.os.Handler;

import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.IapManager;
import com.tormerio.iap.PurchaseRecord;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.iap.workflow.task.PurchaseVerifier;

import org.json.JSONObject;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Purchases whose verification got no answer (no connection, server busy) wait here and are
 * verified again at the next session start. Once one verifies, the owned-products cache is
 * refreshed.
 */
public class WorkflowRunner {

    /**
     * A concurrent queue, so the verifier callbacks and the draining loop can add and poll without
     * a lock.
     */
    private static final Queue<PurchaseRecord> pendingPurchases = new ConcurrentLinkedQueue<>();

    static void addPendingPurchase(PurchaseRecord purchase) {
        pendingPurchases.add(purchase);
    }

    public void processPendingQueries() {
        Handler handler = new Handler(IapUtils.billingThread.getLooper());
        PurchaseRecord purchase;
        // poll returns null once the queue is empty, which ends the loop. verify only starts a
        // check, so the loop does not wait for any answers.
        while ((purchase = pendingPurchases.poll()) != null) {
            // A final copy, so the anonymous listener can capture this record and re-queue it on
            // failure.
            final PurchaseRecord pendingPurchase = purchase;
            Logger.d("LibIAP", "verifying pending purchase:" + pendingPurchase);
            new PurchaseVerifier().verify(pendingPurchase, new PurchaseVerifier.VerifyListener() {
                @Override
                public void onSuccess(String product, JSONObject response) {
                    IapManager.getInstance().runTask(0, false, null, null);
                }

                @Override
                public void onFailure(String product, int errorCode, String message) {
                    // Code 400 drops the record for good; every other failure code re-queues it
                    // for the next call.
                    if (errorCode != 400) {
                        addPendingPurchase(pendingPurchase);
                    }
                }
            }, handler);
        }
    }
}
