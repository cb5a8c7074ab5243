/*
 * Extends a workflow purchase with the buyer's user id and purchase time, and reads extra fields
 * out of originalPayload, parsing it as JSON afresh on each getter call. An empty or null payload
 * makes each getter return its default without parsing, and unparsable JSON also falls back to
 * that default.
 */
package com.tormerio.iap;

import android.text.TextUtils;

import com.tormerio.iap.workflow.model.WorkflowPurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord extends WorkflowPurchase {

    public enum PurchaseType {
        GIFT, SERVICE
    }

    protected String userId;
    protected long purchaseTime = 0;

    public PurchaseRecord(String productId, String payload, String originalPayload, String userId, long purchaseTime) {
        super(productId, payload, originalPayload);
        this.userId = userId;
        this.purchaseTime = purchaseTime;
    }

    /**
     * Maps the wrapped purchase's item type, receipt data and signature onto productId, payload
     * and originalPayload, in that order.
     */
    public PurchaseRecord(WorkflowPurchase plainPurchase, String userId, long purchaseTime) {
        this(plainPurchase.getItemType(), plainPurchase.getReceiptData(), plainPurchase.getSignature(), userId, purchaseTime);
    }

    /**
     * Null when the payload is empty, cannot be parsed, or has no object under user_info.
     */
    public JSONObject getUserInfo() {
        JSONObject userInfo = null;
        if (TextUtils.isEmpty(originalPayload)) {
            return userInfo;
        } else {
            JSONObject originalPayloadJson = null;
            try {
                originalPayloadJson = new JSONObject(originalPayload);
                userInfo = originalPayloadJson.optJSONObject("user_info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    public String getUserId() {
        return userId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Stays 1 when the payload is empty or unparsable; parsed JSON without a numeric
     * verification_mode gives optInt's 0 instead.
     */
    public int getVerificationMode() {
        int verificationMode = 1;
        if (TextUtils.isEmpty(originalPayload)) {
            return verificationMode;
        } else {
            JSONObject originalPayloadJson = null;
            try {
                originalPayloadJson = new JSONObject(originalPayload);
                verificationMode = originalPayloadJson.optInt("verification_mode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return verificationMode;
    }

    /**
     * Null for an empty or unparsable payload, but an empty string when parsed JSON has no mid,
     * since optString returns "" for a missing key.
     */
    public String getMid() {
        String mid = null;
        if (TextUtils.isEmpty(originalPayload)) {
            return mid;
        } else {
            JSONObject originalPayloadJson = null;
            try {
                originalPayloadJson = new JSONObject(originalPayload);
                mid = originalPayloadJson.optString("mid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mid;
    }

    /**
     * valueOf is case-sensitive and throws when nothing matches; the catch turns that into null.
     * Example: "GIFT" gives GIFT, while "gift" or a missing key (optString's empty string) gives
     * null.
     */
    public PurchaseType getPurchaseType() {
        PurchaseType purchaseType = null;
        if (TextUtils.isEmpty(originalPayload)) {
            return purchaseType;
        } else {
            JSONObject originalPayloadJson = null;
            try {
                originalPayloadJson = new JSONObject(originalPayload);
                String purchaseTypeString = originalPayloadJson.optString("purchase_type");
                purchaseType = PurchaseType.valueOf(purchaseTypeString);
            } catch (Exception e) {
            }
        }
        return purchaseType;
    }
}
