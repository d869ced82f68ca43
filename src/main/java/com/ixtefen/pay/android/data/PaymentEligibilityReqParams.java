/*
 * Builds the form parameters for a payment eligibility request from token, open id, platform,
 * country and currency, with the platform as a decimal string.
 */
package com.ixtefen.pay.android.data;

import java.util.HashMap;
import java.util.Map;

public final class PaymentEligibilityReqParams {
    private PaymentEligibilityReqParams() {
    }

    public static Map<String, String> buildParams(String token, String openId, int platform, String country, String currency) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("open_id", openId);
        params.put("platform", String.valueOf(platform));
        params.put("country", country);
        params.put("currency", currency);
        return params;
    }
}
