/*
 * Wraps login-related server calls around SimpleNetworkClient. The asynchronous token exchanges
 * post their parameters on a Bolts background thread and parse the reply through
 * ExchangeTokenResp. The synchronous exchange runs on the caller's thread and also passes the app
 * key. The recall and upload calls chain requireReply and requireSuccess, so a network failure or
 * a failed reply faults the returned task with an IOException instead of producing a response.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import bolts.Task;

/**
 * The SDK server's login calls: token exchanges and the Play Games recall session.
 */
public final class AuthService {
    private AuthService() {
    }

    private static JSONObject post(String url, Map<String, String> params) {
        return SimpleNetworkClient.getInstance().makePostRequest(url, null, params, true);
    }

    /**
     * Synchronous; null on network failure.
     */
    public static JSONObject exchangeGarenaTokenSync(String code, String redirectUri, String appId, String appKey) {
        Map<String, String> params = new HashMap<>();
        // These are the OAuth 2.0 authorization-code grant fields: grant_type, code, redirect_uri
        // and client_id.
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("redirect_uri", redirectUri);
        params.put("client_id", appId);
        // Unlike post, this call passes the app key, and it blocks the caller, so it must not run
        // on the main thread.
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getOAuthTokenUrl(), null, params, true, appKey, null);
    }

    private static Task<ExchangeTokenResp> exchange(final String url, final Map<String, String> params) {
        return Task.callInBackground(() -> {
            JSONObject json = post(url, params);
            // A missing reply reaches ExchangeTokenResp.parse as null rather than faulting the
            // task, so callers inspect the parsed response.
            return ExchangeTokenResp.parse(json == null ? null : json.toString());
        });
    }

    public static Task<ExchangeTokenResp> exchangeTwitterToken(String token, String secret, String appId, int requestCode) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("secret", secret);
        params.put("client_id", appId);
        return exchange(SDKConstants.getTwitterTokenUrl(), params);
    }

    public static Task<ExchangeTokenResp> exchangePGSToken(String serverAuthCode, String appId, int requestCode) {
        Map<String, String> params = new HashMap<>();
        params.put("server_auth_code", serverAuthCode);
        params.put("client_id", appId);
        return exchange(SDKConstants.getPGSTokenUrl(), params);
    }

    /**
     * Turns a missing reply into an exception, which Bolts records as the task's error; it also
     * ensures the parse methods never receive null.
     */
    private static JSONObject requireReply(JSONObject json) throws IOException {
        if (json == null) {
            throw new IOException("network error");
        }
        return json;
    }

    /**
     * A failed reply faults the task with its error code.
     */
    private static <T extends BaseResp> T requireSuccess(T resp) throws IOException {
        // For example, a reply with error code 5 faults the task with "server error 5".
        if (resp.isFailure()) {
            throw new IOException("server error " + resp.getErrorCode());
        }
        return resp;
    }

    public static Task<RecallTokenResponse> recallPGSSessionToken(String sessionId) {
        return Task.callInBackground(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("session_id", sessionId);
            // The reply is checked for null before parsing, and the parsed codes are checked
            // before the task completes. A task that completes normally therefore always holds a
            // recalled token. The request is a GET with session_id in the query.
            return requireSuccess(RecallTokenResponse.parse(requireReply(
                    SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getPGSRecallUrl(), params, true))));
        });
    }

    public static Task<SaveTokenResponse> uploadPGSSessionId(String accessToken, String sessionId) {
        return Task.callInBackground(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("access_token", accessToken);
            params.put("session_id", sessionId);
            // Follows the same check chain as the recall, but sends both values as a POST through
            // post.
            return requireSuccess(SaveTokenResponse.parse(requireReply(post(SDKConstants.getPGSUploadUrl(), params))));
        });
    }
}
