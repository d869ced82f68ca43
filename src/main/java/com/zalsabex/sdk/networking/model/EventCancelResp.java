/*
 * Parses a reply that carries only the common codes; parseCodes sets the result and error fields
 * and no other key is read.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The SDK server's reply, read into its result and error codes.
 */
public class EventCancelResp extends BaseResp {
    public static EventCancelResp parse(String reply) {
        EventCancelResp resp = new EventCancelResp();
        resp.parseCodes(reply);
        return resp;
    }
}
