/*
 * Parses a product's JSON once, in the constructor, into string fields and keeps the raw text for
 * toString.
 */
package com.dravelor.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String json;
    String sku;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Malformed json makes the JSONObject constructor throw JSONException. A key that is missing
     * becomes an empty string through optString, not null.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject o = new JSONObject(json);

        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

}
