package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase (not served), read from its JSON and signature:
 * a() account identifiers, b() order id, c() the JSON, d() state, e() token, f() quantity,
 * g() signature, h() SKUs, i() acknowledged. Equal when JSON and signature are.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public AccountIdentifiers a() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        return accountId == null && profileId == null ? null : new AccountIdentifiers(accountId, profileId);
    }

    public String b() {
        return json.optString("orderId");
    }

    public String c() {
        return originalJson;
    }

    /**
     * Returns the JSON's purchaseState as it stands, 0 when missing; the library's getter maps the
     * raw store value onto the PurchaseState constants.
     */
    public int d() {
        return json.optInt("purchaseState");
    }

    public String e() {
        return json.optString("purchaseToken");
    }

    public int f() {
        return json.optInt("quantity", 1);
    }

    public String g() {
        return signature;
    }

    /**
     * Reads only the productIds array; the library also takes a single productId field.
     */
    public ArrayList<String> h() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            skus.add(array.optString(i));
        }
        return skus;
    }

    public boolean i() {
        return json.optBoolean("acknowledged");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson)
                && signature.equals(((Purchase) other).signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode() * 31 + signature.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
