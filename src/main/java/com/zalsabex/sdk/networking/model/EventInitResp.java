/*
 * Reads only the common result and error codes from the reply through parseCodes; the reply has no
 * other fields to parse.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The SDK server's reply, read into its result and error codes.
 */
public class EventInitResp extends BaseResp {
    public static EventInitResp parse(String reply) {
        EventInitResp resp = new EventInitResp();
        resp.parseCodes(reply);
        return resp;
    }
}
