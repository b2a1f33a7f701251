/*
 * Holds one in-app product record parsed from its JSON text, keeping the raw JSON and the given
 * item type alongside the parsed fields.
 */
package com.dalrolia.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemId;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;

    /**
     * Throws JSONException if the text is not a JSON object; missing keys become empty strings
     * through optString.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        itemId = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() { return productId; }

    @Override
    public String toString() {        return "SkuDetails:" + json;    }
}
