/*
 * Process-wide storage for billing state: known product and subscription ids, owned product ids
 * cached in memory and persisted in the IAB_STATE preferences, per-token upload flags, and
 * verification settings read from config. The owned list is one CopyOnWriteArrayList, created on
 * the first save or read and reused afterwards, so a list returned earlier sees later saves.
 */
package com.tormerio.iap.support;

import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.iap.workflow.model.WorkflowPurchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IapStore {

    /**
     * Plain lists that IapManager.setKnownProducts replaces wholesale.
     */
    public static ArrayList<String> knownProductIds = new ArrayList<>();
    public static ArrayList<String> knownSubscriptionIds = new ArrayList<>();

    /**
     * Null until first loaded or saved; after that the same list instance is cleared and refilled.
     */
    private static List<String> ownedProducts = null;

    //------------------------------------------
    // 拥有的产品
    //------------------------------------------
    public synchronized static void saveOwnedProducts(List<String> ownedProductIds) {
        // Clearing instead of replacing keeps lists already handed out by getOwnedProducts
        // current.
        if (ownedProducts == null) {
            ownedProducts = new CopyOnWriteArrayList<>();
        } else {
            ownedProducts.clear();
        }
        if (ownedProductIds != null && ownedProductIds.size() != 0) {
            ownedProducts.addAll(ownedProductIds);

            // Stored as ids joined with a trailing comma. Example: [a, b] is saved as "a,b,".
            StringBuilder buf = new StringBuilder();
            for (String ownedProductId : ownedProductIds) {
                buf.append(ownedProductId);
                buf.append(",");
            }

            Logger.debug("LibIAP", "saveOwnedProducts:" + buf);
            Preferences sp = Preferences.get(AppContext.getContext(), "IAB_STATE");
            String key = "OWNED_PRODUCTS";
            sp.putString(key, buf.toString());

        } else {
            // An empty or null list removes the key, so the next cold read yields an empty list.
            Preferences sp = Preferences.get(AppContext.getContext(), "IAB_STATE");
            String key = "OWNED_PRODUCTS";
            sp.remove(key);
        }
    }

    /**
     * Returns the live shared list, not a copy: callers see later saves, and copy-on-write lets
     * them iterate while a save runs.
     */
    public synchronized static List<String> getOwnedProducts() {
        if (ownedProducts != null) {
            return ownedProducts;
        } else {
            ownedProducts = new CopyOnWriteArrayList<>();
            Preferences sp = Preferences.get(AppContext.getContext(), "IAB_STATE");
            String key = "OWNED_PRODUCTS";
            String str = sp.getString(key, "");

            if (TextUtils.isEmpty(str)) {
                return ownedProducts;
            } else {

                try {
                    // split drops trailing empty strings, so "a,b," yields a and b.
                    String[] ownedProductIds = str.split(",");
                    Collections.addAll(ownedProducts, ownedProductIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ownedProducts;
            }
        }
    }

    /**
     * The flag is kept per purchase token, under the token followed by _UPLOAD_TO_IHS_STATE.
     */
    public static void setUploadedToServer(WorkflowPurchase purchase, boolean state) {
        Preferences sp = Preferences.get(AppContext.getContext(), "IAB_STATE");
        String key = String.format("%s_UPLOAD_TO_IHS_STATE", purchase.getPurchaseToken());
        sp.putBoolean(key, state);
    }

    /**
     * False for any token never marked.
     */
    public static boolean isUploadedToServer(String purchaseToken) {

        Preferences sp = Preferences.get(AppContext.getContext(), "IAB_STATE");
        String key = String.format("%s_UPLOAD_TO_IHS_STATE", purchaseToken);
        return sp.getBoolean(key, false);
    }

    /**
     * Each verification setting is read from config on every call.
     */
    public static String getVerifyAppId() {
      return HSConfig.getString("libIAP", "Verify", "ByServer", "AppID");
    }

    public static String getVerifyUrl() {
        return HSConfig.getString("libIAP", "Verify", "ByServer", "Url");
    }

    public static String getVerifySignatureKey() {
        return HSConfig.getString("libIAP", "Verify", "ByDevice", "SignatureKey");
    }

    public static boolean isKnownProduct(String productId) {
        return knownProductIds.contains(productId);
    }

    public static boolean isKnownSubscription(String productId) {
        return knownSubscriptionIds.contains(productId);
    }
}
