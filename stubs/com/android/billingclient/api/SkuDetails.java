package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's SkuDetails (not served), read from its JSON ("productId",
 * "type", "price_currency_code"): c() is the SKU, b() the price's currency code.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String c() {
        return json.optString("productId");
    }

    public String b() {
        return json.optString("price_currency_code");
    }

    /**
     * Package-private here, unlike the library's public getType, so only this package reads the
     * type.
     */
    String getType() {
        return json.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
