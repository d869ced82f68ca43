/*
 * Base for reply models that carry a numeric result code and an error code taken from a JSON
 * reply. parseCodes turns the raw string into JSON and passes it to readCodes. readCodes fills
 * resultCode from "result" and maps the "error" string to an error code. The parsed object is
 * returned so that more fields can be read from it.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.Serializable;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResp implements Serializable {
    protected int resultCode;
    protected int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isFailure() {
        // Any result other than the success code counts as a failure, including the ERR_PARSE
        // fallback used when "result" is missing.
        return resultCode != ResultCode.SUCCESS.getCode();
    }

    /**
     * Reads "result" and "error" into the codes and returns the reply; an empty or non-JSON reply
     * gives ERR_PARSE with NETWORK_RESPONSE_PARSE_FAIL, and null.
     */
    JSONObject parseCodes(String reply) {
        try {
            if (!TextUtils.isEmpty(reply)) {
                JSONObject json = new JSONObject(reply);
                readCodes(json);
                return json;
            }
        } catch (JSONException e) {
            BBLogger.e(e);
        }
        resultCode = ResultCode.ERR_PARSE.getCode();
        errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        return null;
    }

    /**
     * Reads "result" and "error" of a parsed reply into the codes.
     */
    void readCodes(JSONObject json) {
        resultCode = parseResultCode(json);
        errorCode = parseErrorCode(json.optString("error", null));
    }

    int parseResultCode(JSONObject json) {
        return json.optInt("result", ResultCode.ERR_PARSE.getCode());
    }

    int parseErrorCode(String error) {
        // An absent error, or one without the substring "error", counts as success. For example,
        // "invalid_grant" maps to SUCCESS.
        if (error != null && error.contains("error")) {
            GGErrorCode errorCode;

            // The substring tests run in order and the first match wins. So an error naming both
            // error_params and error_token maps to ERROR_IN_PARAMS and leaves the token in place.
            if (error.contains("error_params")) {
                errorCode = GGErrorCode.ERROR_IN_PARAMS;
            } else if (error.contains("error_scope")) {
                errorCode = GGErrorCode.GOP_ERROR_SCOPE;
            } else if (error.contains("server_error")) {
                errorCode = GGErrorCode.GOP_ERROR_SERVER;
            } else if (error.contains("error_token")) {
                // A token error also removes the stored token as a side effect before the code is
                // returned.
                GGLoginSession.removeInvalidToken();
                errorCode = GGErrorCode.GOP_ERROR_TOKEN;
            } else {
                errorCode = GGErrorCode.UNKNOWN_ERROR;
            }
            return errorCode.getCode();
        } else {
            return GGErrorCode.SUCCESS.getCode();
        }
    }
}
