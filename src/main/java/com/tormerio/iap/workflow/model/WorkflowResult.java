package com.tormerio.iap.workflow.model;

import com.tormerio.iap.PurchaseRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * What a purchase query found: the purchases that passed verification and the product details
 * that were asked for.
 */
public class WorkflowResult {

    private final List<PurchaseRecord> purchases = new ArrayList<>();
    private final List<SkuDetails> skuDetails = new ArrayList<>();

    public void addPurchase(PurchaseRecord purchase) {
        purchases.add(purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        if (details != null) {
            skuDetails.add(details);
        }
    }

    /**
     * The product ids of the purchases of one item type, "inapp" or "subs".
     */
    public List<String> getProductIds(String itemType) {
        List<String> productIds = new ArrayList<>();
        for (PurchaseRecord purchase : purchases) {
            if (itemType.equals(purchase.getItemType())) {
                productIds.add(purchase.getSku());
            }
        }
        return productIds;
    }

    /**
     * The product ids of all purchases, of either item type.
     */
    public List<String> getOwnedPurchases() {
        List<String> productIds = new ArrayList<>();
        for (PurchaseRecord purchase : purchases) {
            productIds.add(purchase.getSku());
        }
        return productIds;
    }
}
