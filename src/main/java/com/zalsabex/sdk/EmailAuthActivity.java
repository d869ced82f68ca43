/*
 * Runs an email sign-in page in a WebView, watches for navigation to a per-app redirect URL, and
 * turns the code or error carried there into an AuthClient.Result handed back to the caller
 * through setResult. onCreate reads the serialized request from the launching intent, builds the
 * redirect URL and query parameters, and loads the sign-in page. A received code is exchanged for
 * a token on a background task, and the outcome is posted back to the WebView's thread. onResult
 * then caches any token in the matching login session and finishes. The page callbacks read
 * pendingRequest and redirectUrl, so both are set before the page load starts.
 */
package com.zalsabex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.LocaleHelper;
import com.zalsabex.sdk.helper.StringUtils;
import com.zalsabex.sdk.networking.HttpParam;
import com.zalsabex.sdk.networking.WebViewExtsKt;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.GGErrorCode;

import bolts.Task;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthActivity extends Activity {

    /**
     * Intent extra keys: the caller passes the serialized request under the first, and the result
     * comes back under the second.
     */
    protected static final String REQUEST_INFO_INTENT_KEY =
            "email_request_info";
    protected static final String RESULT_INTENT_KEY = "email_auth_result";

    private WebView mWebView;
    private AuthClient.AuthClientRequest pendingRequest;
    private String redirectUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msdk_email_auth_activity);
        findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_close).setOnClickListener(v -> finish());

        mWebView = (WebView) findViewById(R.id.wv_email_auth);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Clearing the cache and all cookies means each sign-in starts with no earlier web
        // session.
        mWebView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();

        if (TextUtils.isEmpty(GGPlatform.getGarenaLoginTitle())) {
            setTitle(R.string.zalsabex_sdk_label_email_login);
        } else {
            setTitle(GGPlatform.getGarenaLoginTitle());
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect URL carries either an auth code or an error.
                if (url.contains(redirectUrl)) {
                    int codePos = url.indexOf("code=");
                    if (codePos != -1) {
                        String userCode = url.substring(codePos + 5).split("&")[0];
                        BBLogger.i("web code received");
                        // The token exchange does blocking network I/O, so it runs off the main
                        // thread.
                        Task.callInBackground(() -> handleAuthCode(userCode));
                    } else {
                        codePos = url.indexOf("error=");
                        // A redirect with neither "code=" nor "error=" is reported as an unknown
                        // failure.
                        if (codePos == -1) {
                            Task.callInBackground(() -> handleAuthError());
                        } else {
                            String error = url.substring(codePos + 6).split("&")[0];
                            // access_denied is turned into a cancel result; any other error fails.
                            if (error.equals("access_denied")) {
                                onAuthCancelled();
                            } else {
                                onAuthFailed(GGErrorCode.UNKNOWN_ERROR.getCode());
                            }
                        }
                    }
                    // Returning true stops the WebView from trying to load the custom-scheme
                    // redirect itself.
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error ends the activity with a token-exchange error result.
                AuthClient.Result res = AuthClient.Result.createErrorResult(pendingRequest, GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode());
                EmailAuthActivity.this.onResult(res);
            }
            Object handleAuthCode(String userCode) {
                onAuthSuccess(userCode);
                return null;
            }
            Object handleAuthError() {
                onAuthFailed(GGErrorCode.UNKNOWN_ERROR.getCode());
                return null;
            }
        });
        String appId;
        try {
            // If the extra is missing, getSerializableExtra returns null and the next call throws
            // NullPointerException, so the activity finishes without setting a result.
            pendingRequest =
                    (AuthClient.AuthClientRequest) getIntent().getSerializableExtra(REQUEST_INFO_INTENT_KEY);
            appId = pendingRequest.getApplicationId();
            redirectUrl = "gop" + pendingRequest.getApplicationId() + "://auth/";
        } catch (NullPointerException e) {
            BBLogger.e(e);
            finish();
            return;
        }

        List<HttpParam> httpParams = new ArrayList<>();
        Locale locale = LocaleHelper.getDefaultLocale(getApplicationContext());
        httpParams.add(new HttpParam("app_id", appId));
        httpParams.add(new HttpParam("redirect_uri", redirectUrl));
        httpParams.add(new HttpParam("locale", LocaleHelper.getLocaleStringForServer(locale)));
        httpParams.add(new HttpParam("source", String.valueOf(GGPlatform.getChannelSource())));

        // The content parameter is only sent when the configured email login content is not the
        // NULL constant.
        if(!Objects.equals(SDKConstants.getEmailLoginContent(), SDKConstants.EMAIL_LOGIN_CONTENT.NULL) ) {
            httpParams.add(new HttpParam("content", SDKConstants.getEmailLoginContent()));
        }

        // Bind requests add grant flags so the page grants access to an existing account rather
        // than creating a grant.
        if (pendingRequest.getRequestCode() == GGLoginSession.APP_PLATFORM_BIND_REQUEST_CODE) {
            httpParams.add(new HttpParam("create_grant", "false"));
            httpParams.add(new HttpParam("grant", "true"));
        }

        try {
            String requestURI = SDKConstants.getEmailOAuthUrl() + StringUtils.httpParamsToString(httpParams);
            // The callback finishes the activity when the load reports failure.
            WebViewExtsKt.loadUrlWithAutoSwitch(mWebView, requestURI,
                    success -> finishIfFailed(success));
        } catch (UnsupportedEncodingException e) {
            BBLogger.e(e);
            finish();
        }
    }

    private void onAuthCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * This method can be called from a background task. Posting to the WebView makes onResult run
     * on the UI thread.
     */
    void onAuthFailed(int errCode) {
        BBLogger.i("onAuthFailed-failed");
        final AuthClient.Result result = AuthClient.Result.createErrorResult(
                pendingRequest, errCode);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    void onAuthSuccess(String userCode) {
        BBLogger.i("onAuthSuccess-user code received");

        // requestUserToken blocks on the network, so this method must be called off the main
        // thread. shouldOverrideUrlLoading calls it through Task.callInBackground.
        final AuthClient.Result result = requestUserToken(userCode, pendingRequest);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    private void onResult(AuthClient.Result result) {
        // The token is stored in the cache of the session registered under this request's code, if
        // such a session exists.
        if (result != null && result.token != null) {
            GGLoginSession session = GGLoginSession.getSession(pendingRequest.getRequestCode());
            if (session != null) session.getCache().putToken(result.token);
        }
        Intent intent = new Intent();
        intent.putExtra(RESULT_INTENT_KEY, result);
        int resultCode;
        // Error results map to RESULT_CANCELED, but the result extra is attached either way, so
        // callers can read the error code.
        if (AuthClient.Result.isError(result.resultCode)) {
            resultCode = RESULT_CANCELED;
        } else {
            resultCode = RESULT_OK;
        }
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Exchanges the code synchronously. A null response gives NETWORK_EXCEPTION, and a response
     * without open_id gives ACCESS_TOKEN_EXCHANGE_FAILED. A response with open_id but a missing or
     * mistyped field throws JSONException, which leaves errCode at UNKNOWN_ERROR. In every failure
     * case the method returns an error result instead of null.
     */
    private AuthClient.Result requestUserToken(String userCode,
            AuthClient.AuthClientRequest request) {
        AuthToken token = null;
        int errCode = GGErrorCode.UNKNOWN_ERROR.getCode();
        AuthClient.Result result = null;
        JSONObject json = AuthService.exchangeGarenaTokenSync(userCode, redirectUrl, request.getApplicationId(),
                request.getApplicationKey());

        if (json == null) {
            errCode = GGErrorCode.NETWORK_EXCEPTION.getCode();
        } else if (json.has("open_id")) {
            try {
                String openId = json.getString("open_id");
                String accessToken = json.getString("access_token");
                String refreshToken = json.getString("refresh_token");
                // The fields read with getString and getInt are required, and any one of them
                // missing aborts the token. platform is optional and defaults to 0 through optInt.
                int expiryTime = json.getInt("expiry_time");
                int platform = json.optInt("platform");
                token = new AuthToken(accessToken, TokenProvider.EMAIL, platform);
                token.setRefreshToken(refreshToken);
                token.setExpiryTimestamp(expiryTime);
                result =
                        AuthClient.Result.createTokenResult(request, token, openId, platform);
            } catch (JSONException e) {
                BBLogger.e(e);
            }
        } else {
            errCode = GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
        }

        if (result == null) {
            result = AuthClient.Result.createErrorResult(request, errCode);
        }
        return result;
    }

    /**
     * Returns Void so it can serve as the load callback. The activity only finishes when success
     * is false.
     */
    public Void finishIfFailed(Boolean success) {
        if (!success) {
            finish();
        }
        return null;
    }
}
