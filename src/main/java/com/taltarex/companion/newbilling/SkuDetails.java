/*
 * Parses one SKU details JSON string into product id, type, price, title and description, and
 * keeps the raw JSON for toString.
 */
package com.taltarex.companion.newbilling;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Malformed JSON makes the constructor throw JSONException; fields missing from the JSON
        // become empty strings through optString.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId()
    {
        return productId;
    }

    public String getPrice()
    {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

}
