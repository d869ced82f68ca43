/*
 * Reads the common codes from a reply, then sets a public flag from its "eligible" key.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * Whether the account may pay in the region and currency asked about.
 */
public class PaymentEligibility extends BaseResp {
    public boolean eligible;

    public static PaymentEligibility parse(String reply) {
        PaymentEligibility resp = new PaymentEligibility();
        JSONObject json = resp.parseCodes(reply);
        // The flag is false both when the reply can't be read and when "eligible" is missing, so a
        // failed call looks the same as an ineligible account.
        resp.eligible = json != null && json.optBoolean("eligible");
        return resp;
    }
}
