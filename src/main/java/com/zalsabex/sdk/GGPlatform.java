/*
 * Holds the SDK's process-wide settings in static fields and starts logins. initialize must run
 * first, because the meta-data getters read applicationContext, which stays null until then, and
 * appId and appKey stay "" until then. login first tries the stored token through
 * getLastLoginSession. Only when that fails does it clear the token and hand the request to a new
 * AuthClient, which is kept so that onActivityResult can pass results to it.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.Helper;

import bolts.Task;

/**
 * The game's entry to the SDK. A game calls initialize once, before anything else.
 */
public final class GGPlatform {
    private static final String SDK_VERSION = "4.0.0";

    private static Context applicationContext;
    private static String appId = "";
    private static String appKey = "";
    /**
     * Read by login each time, so a change takes effect at the next login that is not answered
     * from the stored token.
     */
    private static TokenProvider loginProvider = TokenProvider.EMAIL;
    private static AuthClient authClient;

    /**
     * Told the result of a call that finishes later.
     */
    public interface Callback<T> {
        void onPluginResult(T result);
    }

    private GGPlatform() {
    }

    public static void initialize(Context context, String appId, String appKey) {
        // Keeps the application context, not the given one, so an activity passed here is not held
        // after it ends.
        applicationContext = context.getApplicationContext();
        GGPlatform.appId = appId;
        GGPlatform.appKey = appKey;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String GGGetSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The title of the web login screen, from the application's meta-data "msdk.login_title";
     * empty when not set.
     */
    public static String getGarenaLoginTitle() {
        return Helper.getMetaData(applicationContext).getString("msdk.login_title", "");
    }

    /**
     * The channel the game was distributed through, from the meta-data "msdk.channel_source".
     */
    public static Integer getChannelSource() {
        // The bundle's int is boxed, so the result is never null; it is 0 when the key is missing.
        return Helper.getMetaData(applicationContext).getInt("msdk.channel_source", 0);
    }

    /**
     * The provider that login uses: EMAIL (the default), PLAY_GAMES or TWITTER.
     */
    public static void setLoginProvider(TokenProvider provider) {
        loginProvider = provider;
    }

    /**
     * Starts the current session from the stored token; true when that token can open it (it
     * exists and has not expired).
     */
    public static boolean getLastLoginSession(Activity activity) {
        // Every call replaces the current session with a new one and drops the callback the
        // earlier one held. Expiry is in seconds: with an expiry of 1000, a now of 999 keeps the
        // token and a now of 1000 does not, while an expiry of 0 never expires.
        AuthToken token = GGLoginSession.newSession(activity, GGLoginSession.LOGIN_REQUEST_CODE, appKey).getTokenValue();
        return token != null && (token.getExpiryTimestamp() == 0 || token.getExpiryTimestamp() > Helper.getTimeNow());
    }

    /**
     * Opens the current session: at once from a valid stored token, otherwise through the chosen
     * provider's login. The callback is told the outcome.
     */
    public static void login(Activity activity, GGLoginSession.SessionCallback callback) {
        if (getLastLoginSession(activity)) {
            // getLastLoginSession has just set the current session, so it is not null here, and
            // since a token is stored, setCallback tells the callback at once.
            GGLoginSession.getCurrentSession().setCallback(callback);
            return;
        }
        // Runs on bolts' background executor, so the provider's login below does not wait for the
        // stale token to be cleared.
        Task.call(new GGLoginSessionClearCall(GGLoginSession.getCurrentSession()));
        // A new client per login replaces the earlier one, so results meant for an earlier login
        // no longer reach it.
        authClient = new AuthClient(activity);
        authClient.authorize(new AuthClient.AuthClientRequest(appId, appKey, GGLoginSession.LOGIN_REQUEST_CODE,
                loginProvider), callback);
    }

    /**
     * The game hands each activity result here, so that the login handlers get theirs; true when
     * one was handled.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // False before the first login that needed a provider, since no client exists yet.
        return authClient != null && authClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the platform's app is on the device; platform 1 is the GAS app, full or lite.
     */
    public static boolean GGIsPlatformInstalled(Activity activity, int platform) {
        // Any platform other than 1 gives false, whatever is installed.
        return platform == 1 && (Helper.isPackageInstalled("com.ixtefen.gas", activity)
                || Helper.isPackageInstalled("com.ixtefen.gaslite", activity));
    }
}
