// Stand-in for the Play Store's in-app billing service (bound with the action
// com.android.vending.billing.InAppBillingService.BIND), which can't be had here. It answers
// unpaid: billing is supported, nothing is owned, a purchase never completes (the buy request
// answers "user canceled" and gives no buy intent) and consuming an unknown token fails.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InAppBillingService extends Service {
    // Response codes of the billing API.
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * In-app product id -> purchase token of the products a test has bought. Package-private and
     * set by test code alone (nothing in src/main or stubs writes it), so outside tests nothing is
     * ever owned.
     */
    static final Map<String, String> testOwnedProducts = new ConcurrentHashMap<>();

    /**
     * Purchase data -> signature, for the purchases a test has signed with a key of its own.
     * Package-private and set by test code alone, like testOwnedProducts.
     */
    static final Map<String, String> testSignatures = new ConcurrentHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        /**
         * There is no product catalogue here: no details for any product.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        /**
         * There is no purchase screen: every purchase ends canceled, with no buy intent.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        /**
         * Nor is there a subscription upgrade screen: every upgrade ends canceled too.
         */
        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                                String newSku, String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        /**
         * All owned items in one page, so no continuation token.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> purchases = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                for (Map.Entry<String, String> owned : testOwnedProducts.entrySet()) {
                    try {
                        purchases.add(new JSONObject()
                                .put("packageName", packageName)
                                .put("productId", owned.getKey())
                                .put("purchaseState", 0)
                                .put("purchaseToken", owned.getValue())
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    items.add(owned.getKey());
                    // Nobody signs here but a test, so no other signature check can pass.
                    String signature = testSignatures.get(purchases.get(purchases.size() - 1));
                    signatures.add(signature == null ? "" : signature);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        /**
         * Only the token of an owned product can be consumed; the product is then owned no more.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String> owned : testOwnedProducts.entrySet()) {
                if (owned.getValue().equals(purchaseToken)) {
                    testOwnedProducts.remove(owned.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
