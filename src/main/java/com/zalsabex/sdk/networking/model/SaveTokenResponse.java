/*
 * Reads only the common codes from an already parsed JSON object; callers check isFailure to learn
 * whether the upload was accepted.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The reply to uploading the current token under the Play Games recall session.
 */
public class SaveTokenResponse extends BaseResp {
    public static SaveTokenResponse parse(JSONObject json) {
        SaveTokenResponse resp = new SaveTokenResponse();
        resp.readCodes(json);
        return resp;
    }
}
