/*
 * Parses the reply's result and error codes through parseCodes; no pricing fields are read, so
 * callers see only success or failure.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The SDK server's reply, read into its result and error codes.
 */
public class EventPricingResp extends BaseResp {
    public static EventPricingResp parse(String reply) {
        EventPricingResp resp = new EventPricingResp();
        resp.parseCodes(reply);
        return resp;
    }
}
