/*
 * Singleton front door for in-app billing through the Play billing service. It probes which
 * billing features the device supports, starts purchase workflows and answers ownership checks
 * from a cached list. Construction starts the billing and query threads and queues a capability
 * probe on the billing thread; account changes queue the probe again, and each app session start
 * queues processing of pending queries. The probe binds the service, asks about in-app,
 * subscription and subscription-update support in turn, stores the answers in volatile flags and
 * reports them to the StateListener. Ownership checks return the cached answer at once and refresh
 * it with a PurchaseQuery on the query thread.
 */
package com.tormerio.iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.support.IapLog;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.support.IapUtils;
import com.tormerio.iap.support.ServiceBinder;
import com.tormerio.iap.workflow.WorkflowManager;
import com.tormerio.iap.workflow.WorkflowRunner;
import com.tormerio.iap.workflow.model.WorkflowResult;
import com.tormerio.iap.workflow.task.PurchaseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IapManager{
    /**
     * These flags are written on the billing thread by the probe and read from any caller's
     * thread, hence volatile.
     */
    private volatile boolean inAppSupported = false;
    private volatile boolean subscriptionsSupported = false;
    private volatile boolean subscriptionUpdateSupported = false;

    /**
     * Resolved lazily by notifyStateChanged and then kept, so state callbacks go to the looper of
     * the thread that first reported state.
     */
    private Handler callbackHandler;
    private StateListener stateListener;
    /**
     * Holds the billing interface only while the probe's binding is open; the unbind at the end of
     * each probe clears it again through onDisconnected.
     */
    private volatile IInAppBillingService billingService;
    private WorkflowManager workflowManager;
    private WorkflowRunner workflowRunner;
    /**
     * Runs on the billing thread: message 100 reruns the capability probe and message 200
     * processes pending purchase queries.
     */
    private Handler handler;

    private IapManager() {
        IapLog.startTiming("HSIAPManager");
        // Must come before the handler is built, because the handler needs the billing thread's
        // looper.
        IapUtils.startThreads();
        handler = new Handler(IapUtils.billingThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        refreshBillingServiceState();
                        break;
                    case 200:
                        processPendingQuery();
                        break;
                    default:
                        break;
                }
            }
        };
        AccountManager accountManager = AccountManager.get(AppContext.getContext());
        // Any change to the device's accounts queues message 100, so the capability probe reruns
        // on the billing thread.
        accountManager.addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                Logger.debug("LibIAP", "accounts:" + accounts.length);
                for (Account account : accounts) {
                    Logger.debug("LibIAP", "account:" + account.name + " type:" + account.type + " " + account);
                }
                handler.sendEmptyMessage(100);
            }
        }, handler, false);
        // The account listener is registered with updateImmediately false, so it does not fire on
        // registration; this message runs the first probe.
        handler.sendEmptyMessage(100);

        workflowManager = new WorkflowManager();
        workflowRunner = new WorkflowRunner();
        // sessionListener is already set here because instance field initializers run before the
        // constructor body, even when the field is declared further down.
        NotificationCenter.addObserver("hs.app.session.SESSION_START", sessionListener);

        // Seeds both flags from whether any service resolves the billing intent;
        // subscriptionUpdateSupported keeps its false default until a probe sets it.
        inAppSupported = isBillingAvailable();
        subscriptionsSupported = isBillingAvailable();
    }

    /**
     * isAvailable is recomputed from the package manager on each notification, while the other
     * three values come from the stored probe flags.
     */
    public interface StateListener {
        void onStateChanged(boolean isAvailable, boolean isInAppSupported, boolean isSubSupported, boolean isSubUpdateSupported);
    }

    /**
     * checkProductOwned calls this only when the refreshed ownership answer differs from the
     * cached one it already returned.
     */
    public interface OwnershipListener {
        void onOwnershipChecked(String productId, boolean hasOwnership);
    }

    /**
     * The holder class is initialised on the first call, so the first getInstance builds the
     * manager, starts its threads and queues the first probe; class initialisation makes this
     * happen once even under concurrent calls.
     */
    public static IapManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The listener told the outcome of each billing support probe.
     */
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private static class InstanceHolder {
        private static final IapManager INSTANCE = new IapManager();
    }

    public interface PurchaseCallback {
        void onResult(String productId, JSONObject resultInfo);

        void onSuccess(String productId);

        void onFailure(String productId, int resultCode, String resultDesc);

        void onCancel(String productId, int resultCode, String resultDesc);
    }

    public interface WorkflowCallback {

        void onWorkflowResult(WorkflowResult result);

        void onWorkflowError(int errorCode, String errorDesc);
    }

    /***
     * Sets the known product IDs and known subscription IDs. A null or empty list leaves the current IDs unchanged.
     * */
    public void setKnownProducts(List<String> prodIds, List<String> subIds) {
        // Each non-empty list replaces, rather than merges with, the shared static list in
        // IapStore that isKnownProduct and isKnownSubscription read.
        if (prodIds != null && prodIds.size() > 0) {
            IapStore.knownProductIds.clear();
            IapStore.knownProductIds.addAll(prodIds);
        }

        if (subIds != null && subIds.size() > 0) {
            IapStore.knownSubscriptionIds.clear();
            IapStore.knownSubscriptionIds.addAll(subIds);
        }
    }

    /**
     * True when at least one installed service answers the Play billing bind intent. It only
     * queries the package manager and binds nothing, so it does not tell which features are
     * supported.
     */
    public boolean isBillingAvailable() {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentServices(IapUtils.createBillingIntent(), 0);
        return list != null && !list.isEmpty();
    }

    /**
     * 启动工作流
     * Starts a workflow with the minimum arguments
     *
     * @param productId  product id
     * @param callback   the {@link PurchaseCallback} object
     */
    public void startWorkflow(int apiVersion, String productId, final PurchaseCallback callback) {
        // Passes no old products, purchase type, options or handler.
        startWorkflowWithOptions(apiVersion, productId, null, null, null, callback, null);
    }

    /**
     * Starts a workflow with the given arguments
     *
     * @param productId    product id
     * @param options      options for extra arguments
     * @param callback     the {@link PurchaseCallback} object
     */
    public void startWorkflowWithOptions(int apiVersion, String productId,
                                         ArrayList<String> oldProductId, PurchaseRecord.PurchaseType purchaseType,
                                         JSONObject options, final PurchaseCallback callback,
                                         Handler handler) {
        workflowManager.startWorkflow(apiVersion, productId, oldProductId, purchaseType, options,
                callback, handler);
    }

    /**
     * Reached through message 200, which is queued on each session start.
     */
    public void processPendingQuery() {
        if (workflowRunner != null) {
            workflowRunner.processPendingQueries();
        }
    }

    /**
     * Is the owner of the given product
     */
    public boolean isProductOwned(String productId) {
        return isProductOwnedWithListener(productId, null);
    }

    /**
     * Is the owner of the given product
     * Returns the cached value and asynchronously queries the purchases again.
     *
     * @param productId the product ID to check
     * @param listener  The listener to be invoked when the ownership has changed. Can be null.
     */
    public boolean isProductOwnedWithListener(String productId, final OwnershipListener listener) {
        return checkProductOwned(productId, listener, null);
    }

    /**
     * Returns the cached value and asynchronously queries the purchases again.
     *
     * @param productId the product ID to check
     * @param listener  The listener to be invoked when the ownership has changed. Can be null.
     * @param handler   The handler to invoke the listener on.
     */
    public boolean checkProductOwned(final String productId,
                                     final OwnershipListener listener, Handler handler) {
        // Resolved on the caller's thread, so the listener runs on the caller's looper, or on the
        // main looper when the caller has none.
        final Handler callbackHandler = IapUtils.resolveHandler(handler);

        // The value returned to the caller is this snapshot of the cached owned list, taken before
        // the refresh below starts.
        final boolean oldValue = IapStore.getOwnedProducts().contains(productId);

        // Task 0, not forced. The callback rereads the cache after the query and compares it with
        // the snapshot. Example: oldValue false, the product appears after the query, newValue is
        // true, so the listener gets (productId, true); if nothing changed, nothing is posted and
        // errors are dropped.
        runTask(0, false, new WorkflowCallback() {
            @Override
            public void onWorkflowResult(WorkflowResult result) {
                if (listener != null) {
                    final boolean newValue = IapStore.getOwnedProducts().contains(productId);
                    if (newValue != oldValue) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onOwnershipChecked(productId, newValue);
                            }
                        });
                    }
                }
            }

            @Override
            public void onWorkflowError(int errorCode, String errorDesc) {
            }
        }, null);

        return oldValue;
    }

    /**
     * 运行指定的任务
     * Runs the given task on the query thread.
     */
    public void runTask(int taskId, boolean forceThisQuery, WorkflowCallback callback, Handler handler) {
        // Each call makes a new query object bound to the shared query thread's looper, so the
        // work leaves the caller's thread.
        PurchaseQuery query = new PurchaseQuery(IapUtils.queryThread.getLooper());

        query.query(taskId, forceThisQuery, callback, handler);
    }

    /**
     * Runs on the billing thread via message 100. bind gets no handler, so ServiceBinder resolves
     * the billing thread's looper and onConnected runs back on this thread.
     */
    private void refreshBillingServiceState() {
        IapLog.startTiming("refreshInAppBillingServiceState");
        final ServiceBinder serviceBinder = new ServiceBinder();
        serviceBinder.bind(IapUtils.createBillingIntent(), new ServiceBinder.BinderListener() {
            @Override
            public void onConnected(IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
                String packageName = AppContext.getContext().getPackageName();
                try {
                    Logger.debug("LibIAP", "Checking for in-app billing 3 support.");

                    // check for v3 support
                    int response = billingService.isBillingSupported(3,
                            packageName,
                            "inapp");
                    // Each deeper check runs only when the previous one returned 0, the OK code:
                    // version 3 in-app, then version 3 subscriptions, then version 5
                    // subscriptions. A failure at any level sets that flag and every deeper one to
                    // false.
                    if (response == 0) {
                        inAppSupported = true;
                        EventLogger.logEvent("IAP_InAppPurchaseSupported", "support", "true");
                        Logger.debug("LibIAP", "In-app billing version 3 supported for "
                                + packageName);
                        response = billingService.isBillingSupported(3,
                                packageName, "subs");
                        if (response == 0) {
                            subscriptionsSupported = true;
                            EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "true");
                            Logger.debug("LibIAP", "Subscriptions supported.");

                            // check for v5 subscription support
                            response = billingService.isBillingSupported(5, packageName, "subs");
                            if (response == 0) {
                                subscriptionUpdateSupported = true;
                                EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "true");
                                Logger.debug("LibIAP", "Subscription re-signup AVAILABLE.");
                            } else {
                                EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                                subscriptionUpdateSupported = false;
                                Logger.debug("LibIAP", "Subscription re-signup not available.");
                            }
                        } else {
                            Logger.debug("LibIAP", "Subscriptions NOT AVAILABLE. Response: " + response);
                            subscriptionsSupported = false;
                            subscriptionUpdateSupported = false;
                            EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "false");
                            EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                        }
                    } else {
                        Logger.debug("LibIAP", "in-app purchases aren't supported");
                        inAppSupported = false;
                        subscriptionsSupported = false;
                        subscriptionUpdateSupported = false;
                        EventLogger.logEvent("IAP_InAppPurchaseSupported", "support", "false");
                        EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "false");
                        EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                    }
                    // Reached only when every probe call returned without throwing; an exception
                    // skips the notification and leaves the flags as they were.
                    notifyStateChanged();

                    IapLog.logElapsedTime("init Finished");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The service is released after each probe. unbind runs on this thread, which
                    // is also the callback looper, so onDisconnected clears billingService before
                    // this method returns.
                    serviceBinder.unbind();
                }
            }

            @Override
            public void onDisconnected() {
                billingService = null;
            }
        });
    }

    /**
     * handler is dereferenced only when a notification arrives, which is after the constructor has
     * assigned it.
     */
    private NotificationObserver sessionListener = new NotificationObserver() {
        @Override
        public void onReceive(String s, DataBundle hsBundle) {
            IapLog.logBanner("event:" + s + " hsBundle:" + hsBundle);
            handler.sendEmptyMessage(200);
        }
    };

    private void notifyStateChanged() {
        Logger.debug("LibIAP", "onIAPStateChanged,isAvailable:" + isBillingAvailable()
                + " isInAppPurchaseSupported:" + inAppSupported
                + " isSubscriptionsSupported:" + subscriptionsSupported
                + " isSubscriptionUpdateSupported:" + subscriptionUpdateSupported);
        // Called from the probe on the billing thread, so the first resolution pins
        // callbackHandler to that looper and later notifications reuse it.
        callbackHandler = IapUtils.resolveHandler(callbackHandler);
        // When already on the callback looper the listener is called inline; otherwise the call is
        // posted. The posted runnable reads stateListener when it runs, so a listener set in the
        // meantime is the one called.
        if (callbackHandler.getLooper() == Looper.myLooper()) {
            if (stateListener != null) {
                stateListener.onStateChanged(isBillingAvailable(), inAppSupported,
                        subscriptionsSupported, subscriptionUpdateSupported);
            }
        } else {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onStateChanged(isBillingAvailable(), inAppSupported,
                                subscriptionsSupported, subscriptionUpdateSupported);
                    }
                }
            });
        }
    }
}
