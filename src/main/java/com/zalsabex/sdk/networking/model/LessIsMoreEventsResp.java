/*
 * Parses only the common result and error codes from the reply through the inherited parseCodes
 * and keeps nothing else from it.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The SDK server's reply, read into its result and error codes.
 */
public class LessIsMoreEventsResp extends BaseResp {
    public static LessIsMoreEventsResp parse(String reply) {
        LessIsMoreEventsResp resp = new LessIsMoreEventsResp();
        resp.parseCodes(reply);
        return resp;
    }
}
