package com.tormerio.iap.workflow.model;

import android.text.TextUtils;

import com.tormerio.commons.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the item type ("inapp" or "subs"), the purchase data
 * JSON the store signed (kept as it came, in originalPayload, since the signature covers exactly
 * these bytes) and the store's signature of it. The product id and purchase token are read from
 * the purchase data.
 */
public class WorkflowPurchase {

    protected String itemType;
    protected String originalPayload;
    protected String signature;

    private String sku = "";
    private String token = "";

    public WorkflowPurchase(String itemType, String originalPayload, String signature) {
        this.itemType = itemType;
        this.originalPayload = originalPayload;
        this.signature = signature;
        if (!TextUtils.isEmpty(originalPayload)) {
            try {
                JSONObject purchaseData = new JSONObject(originalPayload);
                sku = purchaseData.optString("productId");
                token = purchaseData.optString("token", purchaseData.optString("purchaseToken"));
            } catch (JSONException e) {
                Logger.d("LibIAP", "purchase data is no JSON: " + originalPayload);
            }
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getReceiptData() {
        return originalPayload;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalPayload;
    }
}
