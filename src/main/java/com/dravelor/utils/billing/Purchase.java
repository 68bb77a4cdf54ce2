/*
 * Parses the JSON once in its constructor; BillingHelper reads the package-visible token when
 * consuming.
 */
package com.dravelor.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bought product, read from the purchase JSON the billing service hands out.
 */
public class Purchase {

    private final String sku;
    final String token;

    /**
     * optString turns a missing key into an empty string, so only malformed JSON throws.
     */
    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }
}
