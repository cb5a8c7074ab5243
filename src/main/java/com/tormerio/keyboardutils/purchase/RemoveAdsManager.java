/*
 * A lazily built singleton: InstanceHolder creates it on the first getInstance call, and its
 * constructor installs the IapManager state listener. Ownership answers and purchase results come
 * back through two fixed listener fields, each handed to IapManager together with mainHandler.
 * Both paths send the same notification, so observers cannot tell a restored purchase from a new
 * one.
 */
package com.tormerio.keyboardutils.purchase;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.tormerio.iap.IapManager;

import org.json.JSONObject;

/**
 * The remove-ads purchase over IapManager. The product id is Application/RemoveAds/iapID. Every
 * ownership check answers from the owned-products cache and refreshes it from the store; when the
 * product turns out owned, or a purchase of it succeeds, "NOTIFICATION_REMOVEADS_PURCHASED" is
 * sent on the main thread.
 */
public class RemoveAdsManager {

    public static final String NOTIFICATION_REMOVEADS_PURCHASED = "NOTIFICATION_REMOVEADS_PURCHASED";

    /**
     * Instance field initializers run before the constructor body. This handler and both listener
     * fields therefore exist before the state listener can trigger an ownership check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RemoveAdsManager() {
        // Each support probe that finds billing working refreshes the ownership.
        IapManager.getInstance().setStateListener(new IapManager.StateListener() {
            @Override
            public void onStateChanged(boolean isAvailable, boolean isInAppSupported, boolean isSubSupported, boolean isSubUpdateSupported) {
                // The check runs only when billing is available and at least one of in-app or
                // subscription is supported. It is posted so that it runs on the main thread.
                if (isAvailable && (isInAppSupported || isSubSupported)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isRemoveAdsPurchased();
                        }
                    });
                }
            }
        });
    }

    public static RemoveAdsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final RemoveAdsManager INSTANCE = new RemoveAdsManager();
    }

    private static String getProductId() {
        // The default is empty, so a missing config key makes isRemoveAdsPurchased return false
        // without asking IapManager.
        return HSConfig.getString("", new String[]{"Application", "RemoveAds", "iapID"});
    }

    public boolean isRemoveAdsPurchased() {
        String productId = getProductId();
        // The empty-id check short-circuits, so no ownership listener is passed in that case.
        return !TextUtils.isEmpty(productId)
                && IapManager.getInstance().checkProductOwned(productId, ownershipListener, mainHandler);
    }

    public boolean isAdsRemoved() {
        return isRemoveAdsPurchased();
    }

    public void purchaseRemoveAds() {
        // The product id is read fresh from config on every purchase attempt.
        IapManager.getInstance().startWorkflowWithOptions(3, getProductId(), null, null, null, purchaseCallback, mainHandler);
    }

    public void showPurchase() {
        purchaseRemoveAds();
    }

    private final IapManager.OwnershipListener ownershipListener = new IapManager.OwnershipListener() {
        @Override
        public void onOwnershipChecked(String productId, boolean hasOwnership) {
            // A not-owned result sends nothing, so observers never hear that ownership was lost.
            if (hasOwnership) {
                NotificationCenter.sendNotification(NOTIFICATION_REMOVEADS_PURCHASED);
            }
        }
    };

    private final IapManager.PurchaseCallback purchaseCallback = new IapManager.PurchaseCallback() {
        @Override
        public void onResult(String productId, JSONObject resultInfo) {
        }

        @Override
        public void onSuccess(String productId) {
            NotificationCenter.sendNotification(NOTIFICATION_REMOVEADS_PURCHASED);
        }

        @Override
        public void onFailure(String productId, int resultCode, String resultDesc) {
            // Failure and cancel are only logged, and no notification is sent for them.
            Logger.d("RemoveAds", "purchase failed: " + resultDesc);
        }

        @Override
        public void onCancel(String productId, int resultCode, String resultDesc) {
            Logger.d("RemoveAds", "purchase canceled: " + resultDesc);
        }
    };
}
