/*
 * Keeps one session per kind in static slots: the current login, a bind and an app-platform bind.
 * Each slot is keyed by the request code a login used, so newSession at the start and getSession
 * at the end reach the same object. A session never holds its token in a field; every read and
 * write goes through its SharedPrefStorage. onLoginResult stores a token first and then tells the
 * session's callback on the main thread, while setCallback tells a new callback at once when a
 * token is already stored.
 */
package com.zalsabex.sdk;

import android.content.Context;

import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.AuthToken;
import com.ixtefen.pay.android.GGErrorCode;

import bolts.Task;

/**
 * A login session: the current one, or a bind or app-platform bind session (request codes 56300
 * and 56301). Its token lives in its cache, so a stored token outlives the process.
 */
public class GGLoginSession {

    /**
     * Told when a session opens (errorCode 0) or a login for it fails.
     */
    public interface SessionCallback {
        void onSessionChanged(GGLoginSession session, int errorCode);
    }

    /**
     * The request code of the current login; newSession and getSession treat it like any code
     * other than the two bind codes below.
     */
    static final int LOGIN_REQUEST_CODE = 56299;
    static final int BIND_REQUEST_CODE = 56300;
    static final int APP_PLATFORM_BIND_REQUEST_CODE = 56301;

    /**
     * newSession overwrites these slots, so a session obtained earlier still works on its own
     * storage but is no longer what getSession returns.
     */
    private static GGLoginSession currentSession;
    private static GGLoginSession currentBindSession;
    private static GGLoginSession currentAppPlatformBindSession;

    private final SharedPrefStorage cache;
    private final String applicationKey;
    private SessionCallback callback;

    private GGLoginSession(SharedPrefStorage cache, String applicationKey) {
        this.cache = cache;
        this.applicationKey = applicationKey;
    }

    /**
     * Starts the session that a login with this request code fills, replacing the earlier one of
     * its kind.
     */
    static GGLoginSession newSession(Context context, int requestCode, String applicationKey) {
        if (requestCode == BIND_REQUEST_CODE) {
            // All three kinds use one preferences file under different keys ("token" for the
            // current session), so a bind never overwrites the current login's token.
            return currentBindSession = new GGLoginSession(new SharedPrefStorage(context, "bind_token"), applicationKey);
        } else if (requestCode == APP_PLATFORM_BIND_REQUEST_CODE) {
            return currentAppPlatformBindSession =
                    new GGLoginSession(new SharedPrefStorage(context, "app_platform_bind_token"), applicationKey);
        }
        return currentSession = new GGLoginSession(new SharedPrefStorage(context), applicationKey);
    }

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    /**
     * The session that a login with this request code fills: a bind session for 56300 and 56301,
     * else the current one.
     */
    static GGLoginSession getSession(int requestCode) {
        if (requestCode == BIND_REQUEST_CODE) {
            return currentBindSession;
        } else if (requestCode == APP_PLATFORM_BIND_REQUEST_CODE) {
            return currentAppPlatformBindSession;
        }
        return currentSession;
    }

    /**
     * Drops the current session's stored token after the server called it invalid.
     */
    public static void removeInvalidToken() {
        if (currentSession != null) {
            // Task.call with no executor runs the clear on bolts' background executor, so the
            // token may still be readable just after this returns.
            Task.call(new GGLoginSessionClearCall(currentSession));
        }
    }

    public SharedPrefStorage getCache() {
        return cache;
    }

    public AuthToken getTokenValue() {
        return cache.getToken();
    }

    public String getOpenId() {
        // Each call reads and parses the stored JSON again, so getOpenId and getPlatform can see
        // different tokens if one is stored in between.
        AuthToken token = getTokenValue();
        return token == null ? null : token.getOpenId();
    }

    public int getPlatform() {
        AuthToken token = getTokenValue();
        return token == null ? 0 : token.getMainPlatform();
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * The callback is told at once, on the main thread, when the session already holds a token.
     */
    void setCallback(SessionCallback callback) {
        this.callback = callback;
        // A null callback only drops the held one; with a callback but no stored token, nothing is
        // told until onLoginResult.
        if (callback != null && getTokenValue() != null) {
            Task.call(new GGLoginSessionSetCallbackCall(this, callback), Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Ends a login for this session: an opened session stores its token first. The callback is
     * told on the main thread.
     */
    void onLoginResult(AuthToken token, int errorCode) {
        // Storing before posting lets a callback that reads getTokenValue see the new token; a
        // failed login that still carries a token stores it too.
        if (token != null) {
            cache.putToken(token);
        }
        // Copied to a final local for the lambda below, so a later setCallback does not change who
        // gets this result.
        final SessionCallback callback = this.callback;
        if (callback != null) {
            if (errorCode == GGErrorCode.SUCCESS.getCode()) {
                Task.call(new GGLoginSessionCallbackCall(this, callback), Task.UI_THREAD_EXECUTOR);
            } else {
                Task.call(() -> {
                    callback.onSessionChanged(this, errorCode);
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
            }
        }
    }

    void notifySessionOpened(SessionCallback callback) {
        // Tells the callback directly on the calling thread, with no post to the main thread.
        callback.onSessionChanged(this, GGErrorCode.SUCCESS.getCode());
    }

    void clearToken() {
        cache.clearToken();
    }
}
