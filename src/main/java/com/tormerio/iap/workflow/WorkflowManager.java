/*
 * startWorkflow checks the product id and billing availability, then binds the billing service on
 * the billing thread and requests a buy intent. On success, the workflow is parked in
 * waitingWorkflows under a new request code and PurchaseActivity is started. PurchaseActivity
 * returns the store's answer to onPurchaseResult, which removes the workflow by that code and then
 * verifies the purchase, cancels or fails. Every outcome is reported through Workflow, which posts
 * the callback to the handler resolved at start; the request code is what ties the two halves
 * together.
 */
package com.tormerio.iap.workflow;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.IapManager;
import com.tormerio.iap.PurchaseRecord;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.iap.workflow.model.WorkflowResult;
import com.tormerio.iap.workflow.task.PurchaseVerifier;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The buy flow: asks the store for a buy intent, shows the store's purchase screen through
 * PurchaseActivity, verifies the purchase it answers with (PurchaseVerifier, which also consumes
 * known consumable products), refreshes the owned-products cache and then tells the caller.
 * Store work runs on the billing thread; the PurchaseCallback runs on the caller's handler.
 */
public class WorkflowManager {

    /** Workflows waiting for the purchase screen's answer, by request code. */
    private static final Map<Integer, Workflow> waitingWorkflows = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first code 7101, and each later call hands out a new code, so
     * workflows waiting at the same time get different keys.
     */
    private static final AtomicInteger nextRequestCode = new AtomicInteger(7100);

    private final Handler workerHandler;

    public WorkflowManager() {
        // Store calls are made from the billing thread's looper rather than the caller's thread.
        workerHandler = new Handler(IapUtils.billingThread.getLooper());
    }

    public void startWorkflow(final int apiVersion, final String productId, final ArrayList<String> oldProductIds,
                              PurchaseRecord.PurchaseType purchaseType, JSONObject options,
                              IapManager.PurchaseCallback callback, Handler handler) {
        // Every exit below, early checks included, goes through workflow, so the caller's callback
        // runs on the resolved handler.
        final Workflow workflow = new Workflow(productId, callback, IapUtils.resolveHandler(handler));
        if (TextUtils.isEmpty(productId)) {
            workflow.fail(-1008, "No product id");
            return;
        }
        if (!IapManager.getInstance().isBillingAvailable()) {
            // 3 is the store's billing-unavailable response code; it is reported here without
            // contacting the store.
            workflow.fail(3, IapUtils.describeResponseCode(3));
            return;
        }
        // Products the store registry knows as subscriptions are bought as "subs", and all others
        // as "inapp". The type is kept on the workflow for the purchase record that
        // onPurchaseResult builds.
        final String itemType = IapStore.isKnownSubscription(productId) ? "subs" : "inapp";
        final String developerPayload = createDeveloperPayload(purchaseType, options);
        workflow.itemType = itemType;

        final ServiceBinder serviceBinder = new ServiceBinder();
        serviceBinder.bindWithHandler(IapUtils.createBillingIntent(), new ServiceBinder.BinderListener() {
            @Override
            public void onConnected(IBinder binder) {
                IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(binder);
                String packageName = AppContext.getContext().getPackageName();
                try {
                    Logger.d("LibIAP", "getBuyIntent sku:" + productId + " type:" + itemType);
                    // With old product ids, the request replaces those products with this one;
                    // otherwise it is a plain buy.
                    Bundle buyIntentBundle = oldProductIds == null || oldProductIds.isEmpty()
                            ? billingService.getBuyIntent(apiVersion, packageName, productId, itemType, developerPayload)
                            : billingService.getBuyIntentToReplaceSkus(apiVersion, packageName, oldProductIds,
                            productId, itemType, developerPayload);
                    int response = IapUtils.getResponseCode(buyIntentBundle);
                    PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Response 1 is the store's user-cancelled code and goes to onCancel. Any
                    // other non-zero code goes to onFailure, and a zero response without a
                    // BUY_INTENT also fails.
                    if (response == 1) {
                        workflow.cancel(response, IapUtils.describeResponseCode(response));
                    } else if (response != 0) {
                        Logger.d("LibIAP", "Unable to buy item, " + IapUtils.describeResponseCode(response));
                        workflow.fail(response, IapUtils.describeResponseCode(response));
                    } else if (buyIntent == null) {
                        workflow.fail(-1002, IapUtils.describeResponseCode(-1002));
                    } else {
                        // The workflow is stored before the activity starts, so it is already in
                        // the map when the answer reaches onPurchaseResult.
                        int requestCode = nextRequestCode.incrementAndGet();
                        waitingWorkflows.put(requestCode, workflow);
                        PurchaseActivity.start(AppContext.getContext(), buyIntent, requestCode);
                    }
                } catch (RemoteException e) {
                    workflow.fail(-1001, IapUtils.describeResponseCode(-1001));
                } finally {
                    // The binding serves only this request and is released on every path,
                    // including a RemoteException.
                    serviceBinder.unbind();
                }
            }

            @Override
            public void onDisconnected() {
            }
        }, workerHandler);
    }

    /**
     * The payload the store keeps with the purchase: the caller's options plus the purchase type.
     */
    private static String createDeveloperPayload(PurchaseRecord.PurchaseType purchaseType, JSONObject options) {
        // Parsing options.toString() into a new object keeps the put below from changing the
        // caller's options. For example, options {"a":1} with a type whose toString is X give
        // {"a":1,"purchase_type":"X"}; with both null, the payload is {}.
        JSONObject payload = new JSONObject();
        try {
            if (options != null) {
                payload = new JSONObject(options.toString());
            }
            if (purchaseType != null) {
                payload.put("purchase_type", purchaseType.toString());
            }
        } catch (JSONException e) {
            Logger.d("LibIAP", "err:" + e.getMessage());
        }
        return payload.toString();
    }

    /**
     * The purchase screen's answer (from PurchaseActivity): a completed purchase is verified,
     * anything else ends the workflow.
     */
    static void onPurchaseResult(int requestCode, int resultCode, Intent data) {
        // remove lets each request code be answered only once; an unknown or repeated code is
        // ignored.
        final Workflow workflow = waitingWorkflows.remove(requestCode);
        if (workflow == null) {
            return;
        }
        // A missing result intent is a failure, whatever resultCode says.
        if (data == null) {
            workflow.fail(-1002, IapUtils.describeResponseCode(-1002));
            return;
        }
        int response = IapUtils.getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs both RESULT_OK and response 0. A purchase without its data or its
        // signature cannot be verified, so it fails.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (purchaseData == null || signature == null) {
                workflow.fail(-1008, IapUtils.describeResponseCode(-1008));
                return;
            }
            long purchaseTime = 0;
            try {
                // optLong gives 0 when purchaseTime is absent, and unparsable data also leaves 0;
                // in both cases verification still goes ahead.
                purchaseTime = new JSONObject(purchaseData).optLong("purchaseTime");
            } catch (JSONException e) {
                Logger.d("LibIAP", "err:" + e.getMessage());
            }
            verify(new PurchaseRecord(workflow.itemType, purchaseData, signature, "", purchaseTime), workflow);
        } else if (resultCode == Activity.RESULT_CANCELED || response == 1) {
            workflow.cancel(-1005, IapUtils.describeResponseCode(-1005));
        } else {
            // For example, PurchaseActivity's launch failure arrives as RESULT_FIRST_USER with
            // response -1004. That is neither OK nor cancelled, so it fails with -1004.
            workflow.fail(response, IapUtils.describeResponseCode(response));
        }
    }

    /**
     * A verified purchase is owned once the owned-products cache is refreshed; a verification that
     * failed for want of an answer (not for a bad receipt, 400) is kept for the next session.
     */
    static void verify(final PurchaseRecord purchase, final Workflow workflow) {
        new PurchaseVerifier().verify(purchase, new PurchaseVerifier.VerifyListener() {
            @Override
            public void onSuccess(String product, final JSONObject response) {
                // Both outcomes of the refresh report success, so a failed refresh does not turn a
                // verified purchase into a failure.
                IapManager.getInstance().runTask(0, false, new IapManager.WorkflowCallback() {
                    @Override
                    public void onWorkflowResult(WorkflowResult result) {
                        workflow.succeed(response);
                    }

                    @Override
                    public void onWorkflowError(int errorCode, String errorDesc) {
                        workflow.succeed(response);
                    }
                }, workflow.handler);
            }

            @Override
            public void onFailure(String product, int errorCode, String message) {
                if (errorCode != 400) {
                    WorkflowRunner.addPendingPurchase(purchase);
                }
                workflow.fail(errorCode, message);
            }
        }, workflow.handler);
    }

    /**
     * One purchase in progress and the callback waiting for it.
     */
    static class Workflow {
        final String productId;
        final IapManager.PurchaseCallback callback;
        final Handler handler;
        /**
         * Holds this default until startWorkflow sets the type from the product id.
         */
        String itemType = "inapp";

        Workflow(String productId, IapManager.PurchaseCallback callback, Handler handler) {
            this.productId = productId;
            this.callback = callback;
            this.handler = handler;
        }

        void succeed(final JSONObject response) {
            post(new Runnable() {
                @Override
                public void run() {
                    // onResult with the verifier's response comes first, then onSuccess, both
                    // inside the same posted task.
                    callback.onResult(productId, response);
                    callback.onSuccess(productId);
                }
            });
        }

        void fail(final int code, final String desc) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(productId, code, desc);
                }
            });
        }

        void cancel(final int code, final String desc) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel(productId, code, desc);
                }
            });
        }

        private void post(Runnable runnable) {
            // A workflow without a callback drops its outcome. With a callback, handler is used as
            // given, so it must not be null.
            if (callback != null) {
                handler.post(runnable);
            }
        }
    }
}
