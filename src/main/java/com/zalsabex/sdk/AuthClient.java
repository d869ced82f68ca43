/*
 * Drives one login at a time for the game. authorize opens a GGLoginSession under the request's
 * code with the game's callback, stores the request as pending, picks a handler for the token
 * provider and starts it. Activity results reach the handler through onActivityResult. The outcome
 * arrives through notifyListener, which clears the pending request and hands the token or error
 * code to the session found by the same request code. Both activity fields are transient, so they
 * are not serialized with the client.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.Serializable;
import java.util.UUID;

/**
 * Runs one login: the pending request, the handler for the provider that the game chose, and the
 * activity that hosts it. The result opens the session that the request code picks.
 */
public class AuthClient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization; it supplies the session, the context and the
     * launcher.
     */
    private final transient Activity activity;
    private final ActivityLauncher activityLauncher;
    /**
     * Null when the provider has no handler, in which case tryHandler ends the login with ERROR.
     */
    private AuthRequestHandler handler;
    /**
     * Set by authorize and cleared by notifyListener, so a second result for the same login is
     * dropped.
     */
    private AuthClientRequest pendingRequest;

    public AuthClient(Activity activity) {
        this.activity = activity;
        this.activityLauncher = new ActivityLauncher(activity);
    }

    /**
     * Starts the session for the request's code with the game's callback, then the provider's
     * handler.
     */
    void authorize(AuthClientRequest request, GGLoginSession.SessionCallback callback) {
        // The session is opened first so that a handler that fails at once in tryHandler already
        // finds it when notifyListener looks it up by this request code.
        GGLoginSession.newSession(activity, request.getRequestCode(), request.getApplicationKey()).setCallback(callback);
        pendingRequest = request;
        // Switching on a null provider throws NullPointerException.
        handler = createHandler(request.provider);
        tryHandler();
    }

    /**
     * Only EMAIL, PLAY_GAMES and TWITTER have handlers; any other provider gives null.
     */
    private AuthRequestHandler createHandler(TokenProvider provider) {
        switch (provider) {
            case EMAIL:
                return new EmailAuthRequestHandler(this);
            case PLAY_GAMES:
                return new PlayGamesAuthRequestHandler(this);
            case TWITTER:
                return new TwitterAuthRequestHandler(this);
            default:
                return null;
        }
    }

    /**
     * Starts the handler for the pending request, again when a handler gave no result; a handler
     * that cannot start ends the login with ERROR.
     */
    void tryHandler() {
        // A null handler and a startAuth that returns false are treated alike: both report ERROR
        // (code 2) for the pending request.
        if (handler == null || !handler.startAuth(pendingRequest)) {
            notifyListener(Result.createErrorResult(pendingRequest, GGErrorCode.ERROR.getCode()));
        }
    }

    /**
     * The handler gets the request that the result answers: the one a login screen sent back, or
     * else the pending one.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no login is pending or no handler exists, and leaves the result
        // untouched.
        if (handler == null || pendingRequest == null) {
            return false;
        }
        AuthClientRequest request = pendingRequest;
        Object result = data == null ? null : data.getSerializableExtra(EmailAuthActivity.RESULT_INTENT_KEY);
        // Only an AuthClient.Result that carries a request replaces the pending one; any other
        // extra keeps the pending request.
        if (result instanceof Result && ((Result) result).request != null) {
            request = ((Result) result).request;
        }
        return handler.onActivityResult(requestCode, resultCode, data, request);
    }

    /**
     * Ends the login: a token result opens the session with the open id, an error is told to the
     * session's callback.
     */
    void notifyListener(Result result) {
        // Returns at once when nothing is pending, so after the first result, later calls for the
        // same login do nothing.
        AuthClientRequest request = pendingRequest;
        if (request == null) {
            return;
        }
        pendingRequest = null;
        GGLoginSession session = GGLoginSession.getSession(request.getRequestCode());
        if (result.token != null) {
            // Copies the open id onto the token so the session gets it with the token; error
            // results have a null token and pass only their code.
            result.token.setOpenId(result.openId);
        }
        session.onLoginResult(result.token, result.resultCode);
    }

    AuthClientRequest getPendingRequest() {
        return pendingRequest;
    }

    Context getContext() {
        // The application context rather than the activity, so holders of it do not keep the
        // activity alive.
        return activity.getApplicationContext();
    }

    Activity getActivity() {
        return activity;
    }

    ActivityLauncher getActivityLauncher() {
        return activityLauncher;
    }

    /**
     * Starts the login screens of the handlers from the game's activity.
     */
    static class ActivityLauncher implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Transient, so a deserialized launcher has no activity to start from.
         */
        private final transient Activity activity;

        ActivityLauncher(Activity activity) {
            this.activity = activity;
        }

        Activity getContext() {
            return activity;
        }

        void startActivityForResult(Intent intent, int requestCode) {
            // The result arrives at this stored activity under requestCode.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Identifies one login: the app id and key, the request code that also keys its session, and
     * the provider. It also gets an authId from a random UUID at construction, so two requests
     * with equal values still differ.
     */
    public static class AuthClientRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String applicationId;
        private final String applicationKey;
        private final int requestCode;
        /**
         * It has no getter; AuthClient reads it directly, as the enclosing class.
         */
        private final TokenProvider provider;
        private final String authId = UUID.randomUUID().toString();

        public AuthClientRequest(String applicationId, String applicationKey, int requestCode, TokenProvider provider) {
            this.applicationId = applicationId;
            this.applicationKey = applicationKey;
            this.requestCode = requestCode;
            this.provider = provider;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getApplicationKey() {
            return applicationKey;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String getAuthId() {
            return authId;
        }
    }

    /**
     * Outcome of one login, passed from handler to client and also sent as an intent extra. The
     * token factory sets SUCCESS; the error factories leave token and open id null and platform 0.
     */
    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;

        public final AuthClientRequest request;
        public final AuthToken token;
        public final String openId;
        public final int platform;
        public final int resultCode;
        public final String error;
        public final String message;

        private Result(AuthClientRequest request, AuthToken token, String openId, int platform, int resultCode,
                       String error, String message) {
            this.request = request;
            this.token = token;
            this.openId = openId;
            this.platform = platform;
            this.resultCode = resultCode;
            this.error = error;
            this.message = message;
        }

        public static Result createErrorResult(AuthClientRequest request, int errorCode) {
            return createErrorResult(request, null, null, errorCode);
        }

        /**
         * error and message are free text; errorCode becomes resultCode, which isError judges.
         */
        public static Result createErrorResult(AuthClientRequest request, String error, String message, int errorCode) {
            return new Result(request, null, null, 0, errorCode, error, message);
        }

        public static Result createTokenResult(AuthClientRequest request, AuthToken token, String openId, int platform) {
            return new Result(request, token, openId, platform, GGErrorCode.SUCCESS.getCode(), null, null);
        }

        /**
         * Any code other than 0 is an error, including codes outside GGErrorCode.
         */
        public static boolean isError(int resultCode) {
            return resultCode != GGErrorCode.SUCCESS.getCode();
        }

        @Override
        public String toString() {
            // The request and the token are left out of the text.
            return "AuthClient.Result{resultCode=" + resultCode + ", openId=" + openId + ", platform=" + platform
                    + ", error=" + error + ", message=" + message + "}";
        }
    }
}
