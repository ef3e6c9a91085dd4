/*
 * Parses one store purchase JSON when it is built. productId is required, so a missing one throws
 * JSONException, while orderId and purchaseToken become empty strings when they are absent.
 * itemType is stored as the caller passes it.
 */
package com.taltarex.companion.newbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the store's purchase data (JSON).
 */
public class Purchase {
    final String itemType;
    final String sku;
    final String orderId;
    final String token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        orderId = o.optString("orderId");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
