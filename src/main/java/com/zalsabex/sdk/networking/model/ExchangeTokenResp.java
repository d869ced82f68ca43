/*
 * Parses a token exchange reply into open id, access token, expiry and platform, and reports the
 * outcome only through errorCode. Empty or non-JSON input gives NETWORK_RESPONSE_PARSE_FAIL. Any
 * non-empty "error" maps to a specific failure code, and only a reply without one fills the data
 * fields. parse never sets resultCode.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTokenResp extends BaseResp {

    private String openId = "";
    private String accessToken = "";
    private long expireTime;
    private int platform;

    public static ExchangeTokenResp parse(final String result) {
        ExchangeTokenResp resp = new ExchangeTokenResp();

        if (TextUtils.isEmpty(result)) {
            BBLogger.e("Empty response");
            resp.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }

        JSONObject response;
        try {
            response = new JSONObject(result);
        } catch (JSONException exception) {
            BBLogger.e(exception);
            resp.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return resp;
        }

        // optString returns "" for a missing key, so a reply without "error" takes the success
        // path.
        String error = response.optString("error");
        if (!TextUtils.isEmpty(error)) {
            if ("error_user_ban".equals(error)) {
                resp.errorCode = GGErrorCode.ERROR_USER_BANNED.getCode();
            } else if ("invalid_grant".equals(error)) {
                resp.errorCode = GGErrorCode.ACCESS_TOKEN_INVALID_GRANT.getCode();
            } else {
                resp.errorCode = GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
            }
            return resp;
        }

        // Absent fields read as "" or 0 here, so a success code does not guarantee a usable token.
        resp.errorCode = GGErrorCode.SUCCESS.getCode();
        resp.openId = response.optString("open_id");
        resp.accessToken = response.optString("access_token");
        resp.expireTime = response.optLong("expiry_time");
        resp.platform = response.optInt("platform");

        return resp;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpireTime() {
        // The stored long is narrowed to int when it is returned.
        return (int) expireTime;
    }

    public int getPlatform() {
        return platform;
    }
}
