/*
 * Parses a reply that carries only the common codes; parseCodes fills the result and error fields
 * and nothing else is read.
 */
package com.zalsabex.sdk.networking.model;

/**
 * The SDK server's reply, read into its result and error codes.
 */
public class AppItemsResp extends BaseResp {
    public static AppItemsResp parse(String reply) {
        AppItemsResp resp = new AppItemsResp();
        resp.parseCodes(reply);
        return resp;
    }
}
