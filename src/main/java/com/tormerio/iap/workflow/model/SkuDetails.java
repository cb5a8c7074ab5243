/*
 * Parses one product listing JSON string into its product id, price and title, and keeps the item
 * type given alongside. Missing fields become empty strings through optString, and text that is
 * not JSON makes the constructor throw JSONException.
 */
package com.tormerio.iap.workflow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing (price, title), as getSkuDetails answers it in one JSON string.
 */
public class SkuDetails {

    private final String itemType;
    private final String sku;
    private final String price;
    private final String title;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        this.itemType = itemType;
        this.sku = details.optString("productId");
        this.price = details.optString("price");
        this.title = details.optString("title");
    }

    @Override
    public String toString() {
        return "SkuDetails(" + itemType + "):" + sku + " " + price + " " + title;
    }
}
