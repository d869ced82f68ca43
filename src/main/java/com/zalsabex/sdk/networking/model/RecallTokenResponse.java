/*
 * Builds a recall reply from an already parsed JSON object: the common codes first, then the token
 * fields, read only when the codes show success.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The reply to a Play Games recall: the token stored under the recall session, which the game
 * hands to PlayGamesService.restoreToken.
 */
public class RecallTokenResponse extends BaseResp {
    private RecallToken recallToken;

    public static RecallTokenResponse parse(JSONObject json) {
        RecallTokenResponse resp = new RecallTokenResponse();
        resp.readCodes(json);
        // On failure recallToken stays null, so check getRecallToken for null. On success, missing
        // token fields become "" or 0.
        if (!resp.isFailure()) {
            resp.recallToken = new RecallToken(json.optString("access_token"), json.optInt("platform"),
                    json.optString("open_id"), json.optLong("expiry_time"));
        }
        return resp;
    }

    public RecallToken getRecallToken() {
        return recallToken;
    }
}
