/*
 * Drives the SDK's login flows end to end under Robolectric. Each test picks a provider with
 * GGPlatform.setLoginProvider, calls GGPlatform.login on a real activity, and answers the screen
 * or SDK request that login started. The answer goes back through GGPlatform.onActivityResult, or
 * through AuthClient for the bind flow. A LocalSdkServer started for each test stands in for the
 * SDK API and is reached through the msdk.server system property. The session callback only queues
 * what it receives, and outcome() later idles the main looper, pops one entry and reduces it to a
 * comparable string.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.games.PlayGames;
import com.ixtefen.pay.android.GGErrorCode;
import com.twitter.sdk.android.core.identity.h_2;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.server.LocalSdkServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Login as a game runs it: GGPlatform.login, the provider's screen or SDK, the activity result
 * handed back through GGPlatform.onActivityResult, and the session callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Request code that the email screen must be started with, and that finishEmailScreen hands
     * back to GGPlatform; openEmailScreen asserts the two match.
     */
    static final int LOGIN = 56299;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Unbounded, so the callback never blocks. outcome() takes entries in arrival order, so each
     * login must be matched by exactly one outcome() call or later tests read the wrong entry.
     */
    final BlockingQueue<Object[]> sessions = new LinkedBlockingQueue<>();
    /**
     * Records the calling thread as well, so outcome() can check that results are delivered on the
     * main thread.
     */
    final GGLoginSession.SessionCallback callback = (session, errorCode) ->
            sessions.add(new Object[]{session, errorCode, Thread.currentThread()});
    LocalSdkServer server;
    Activity game;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; getUrl() reports the address actually bound.
        server = new LocalSdkServer().start(0);
        // The email page URL asserted below begins with this address, so the SDK builds its API
        // URLs from this property; pageThatCannotLoadClosesTheScreen overrides it after initialize
        // and still sees the change.
        System.setProperty("msdk.server", server.getUrl());
        GGPlatform.initialize(app, "42", "app-key");
        // setup() takes the activity through create, start and resume, so it can start activities
        // for result and Robolectric records them.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The default signed-in player; the Play Games success test expects the open id "pgs-p1",
        // and the failure test clears the player to simulate no account.
        PlayGames.setPlayer("p1");
    }

    @After
    public void tearDown() {
        System.clearProperty("msdk.server");
        server.stop();
    }

    /**
     * Reads pairs as key, value, key, value. It replaces the whole meta-data bundle rather than
     * merging, so each call drops the keys set by the previous one; playGamesFailuresGiveError
     * relies on this. An odd count throws on the last key.
     */
    static void metaData(Application app, String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
    }

    /**
     * Polls up to 250 times, about five seconds of sleeps. Idling runs work posted to the main
     * thread, such as callbacks, and sleeping gives background network threads time to finish. If
     * the condition is still false at the end, the final assertion fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The session callback's outcome, told on the main thread: the error code, and the open id on success. */
    String outcome() throws InterruptedException {
        await(() -> !sessions.isEmpty());
        // Cannot be null: await has just seen an entry, and only this thread removes entries.
        Object[] changed = sessions.poll();
        assertEquals(Looper.getMainLooper().getThread(), changed[2]);
        int code = (Integer) changed[1];
        // Success gives, for example, "0 email-abc"; any failure gives only the numeric error
        // code, so tests compare the result against GGErrorCode values turned into strings.
        return code == 0 ? "0 " + ((GGLoginSession) changed[0]).getOpenId() : String.valueOf(code);
    }

    /** Opens the email login screen that the game's login started, and waits for its page. */
    EmailAuthActivity openEmailScreen(int requestCode) throws InterruptedException {
        // Pops the oldest activity started for result; if login started nothing, this is null and
        // the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(EmailAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The screen is built from the very intent the SDK sent, so it carries whatever extras
        // login attached.
        EmailAuthActivity screen = Robolectric.buildActivity(EmailAuthActivity.class, started.intent).setup().get();
        WebView webView = screen.findViewById(com.ixtefen.msdk.R.id.wv_email_auth);
        // Also stops waiting when the screen finishes on its own, as it does when the page cannot
        // be loaded.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null || screen.isFinishing());
        return screen;
    }

    static String pageOf(EmailAuthActivity screen) {
        return shadowOf((WebView) screen.findViewById(com.ixtefen.msdk.R.id.wv_email_auth)).getLastLoadedUrl();
    }

    static String openIdOf(String redirect) {
        return "email-" + redirect.substring(redirect.indexOf("code=") + 5);
    }

    /** The login page's redirect, as the web view would be sent to it. */
    String redirectOf(String pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Without this, the connection would try to follow the 302; the test needs the Location
        // header itself, which is the redirect the web view would be sent to.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The web view reaches the redirect; the screen finishes and its result goes to the game. */
    void finishEmailScreen(EmailAuthActivity screen, String redirect) throws InterruptedException {
        reachRedirect(screen, redirect);
        ShadowActivity result = shadowOf(screen);
        // A true return means GGPlatform recognised LOGIN as its own request and consumed the
        // result.
        assertTrue(GGPlatform.onActivityResult(LOGIN, result.getResultCode(), result.getResultIntent()));
    }

    void reachRedirect(EmailAuthActivity screen, String redirect) throws InterruptedException {
        WebView webView = screen.findViewById(com.ixtefen.msdk.R.id.wv_email_auth);
        // A true return means the page client intercepts the redirect instead of loading it, and
        // the screen is then expected to finish with its result set.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        await(screen::isFinishing);
    }

    @Test
    public void emailLoginOpensTheSessionWithItsOpenId() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.EMAIL);
        GGPlatform.login(game, callback);
        EmailAuthActivity screen = openEmailScreen(LOGIN);
        // "42" is the app id passed to initialize in setUp; the redirect URI appears URL-encoded
        // in the query.
        assertEquals(server.getUrl() + "/oauth/email/login?app_id=42&redirect_uri=gop42%3A%2F%2Fauth%2F&locale=en-US&source=0",
                pageOf(screen));
        String redirect = redirectOf(pageOf(screen));

        // The extra state parameter checks that additional query parameters on a successful
        // redirect do not break the code exchange.
        finishEmailScreen(screen, redirect + "&state=x");

        assertEquals("0 " + openIdOf(redirect), outcome());
        assertEquals(13, GGLoginSession.getCurrentSession().getPlatform());
        // After a successful login, a stored session is reported. The second login then answers
        // straight from that session without starting a screen, which is why no openEmailScreen
        // call follows it.
        assertTrue(GGPlatform.getLastLoginSession(game));
        GGPlatform.login(game, callback);
        assertEquals("0 " + openIdOf(redirect), outcome());
    }

    @Test
    public void emailCancelErrorsAndFailedExchangeGiveTheirCodes() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.EMAIL);
        // Each row pairs a redirect with its expected code: access_denied, with or without state,
        // means the user cancelled; any other error, or neither error nor code, is unknown; and a
        // code the server does not accept fails the token exchange.
        String[][] cases = {
                {"gop42://auth/?error=access_denied", String.valueOf(GGErrorCode.USER_CANCELLED.getCode())},
                {"gop42://auth/?error=access_denied&state=x", String.valueOf(GGErrorCode.USER_CANCELLED.getCode())},
                {"gop42://auth/?error=server_error", String.valueOf(GGErrorCode.UNKNOWN_ERROR.getCode())},
                {"gop42://auth/?state=x", String.valueOf(GGErrorCode.UNKNOWN_ERROR.getCode())},
                {"gop42://auth/?code=forged", String.valueOf(GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode())},
        };
        for (String[] c : cases) {
            GGPlatform.login(game, callback);
            finishEmailScreen(openEmailScreen(LOGIN), c[0]);
            // The redirect is used as the assertion message, so a failing row identifies itself.
            assertEquals(c[0], c[1], outcome());
        }
        // None of the failed cases leaves a token on the current session.
        assertNull(GGLoginSession.getCurrentSession().getTokenValue());
    }

    @Test
    public void staleScreenResultIsAMismatchAndBindCodesPickTheirSession() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.EMAIL);
        GGPlatform.login(game, callback);
        EmailAuthActivity stale = openEmailScreen(LOGIN);
        // A second login starts a new screen before the first one is answered, which makes the
        // first screen stale.
        GGPlatform.login(game, callback);
        // Opened only to consume its started intent; it is never finished.
        openEmailScreen(LOGIN);
        finishEmailScreen(stale, redirectOf(pageOf(stale)));
        assertEquals(String.valueOf(GGErrorCode.REQUEST_ID_MISMATCH.getCode()), outcome());

        AuthClient client = new AuthClient(game);
        // AuthClient is driven directly with its own request code instead of GGPlatform.login, and
        // its screen page asks for a grant without creating one.
        client.authorize(new AuthClient.AuthClientRequest("42", "app-key", 56301, TokenProvider.EMAIL), callback);
        EmailAuthActivity bind = openEmailScreen(56301);
        assertTrue(pageOf(bind), pageOf(bind).endsWith("&create_grant=false&grant=true"));
        String redirect = redirectOf(pageOf(bind));
        reachRedirect(bind, redirect);
        // The result goes to the client that started the request, not to GGPlatform.
        assertTrue(client.onActivityResult(56301, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent()));
        assertEquals("0 " + openIdOf(redirect), outcome());
        // A bind session is stored under its own key, and the current login session keeps a
        // different open id.
        assertEquals(openIdOf(redirect), GGLoginSession.getSession(GGLoginSession.APP_PLATFORM_BIND_REQUEST_CODE).getOpenId());
        assertNotEquals(openIdOf(redirect), GGLoginSession.getCurrentSession().getOpenId());
    }

    @Test
    public void pageThatCannotLoadClosesTheScreen() throws Exception {
        // Points the API at a loopback port where nothing is expected to answer, so the login page
        // fails to load.
        System.setProperty("msdk.server", "http://127.0.0.1:1");
        GGPlatform.setLoginProvider(TokenProvider.EMAIL);
        GGPlatform.login(game, callback);
        EmailAuthActivity screen = openEmailScreen(LOGIN);
        assertTrue(screen.isFinishing());
        // The finished screen's cancel result is handed back by hand with no data, and must map to
        // a user cancellation.
        GGPlatform.onActivityResult(LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals(String.valueOf(GGErrorCode.USER_CANCELLED.getCode()), outcome());
    }

    @Test
    public void playGamesSignInIsExchangedForTheSession() throws Exception {
        // Play Games login needs both the games app id and the client id in meta-data.
        metaData(app, "com.google.android.gms.games.APP_ID", "123", "msdk.pgs.client_id", "client.apps");
        GGPlatform.setLoginProvider(TokenProvider.PLAY_GAMES);
        GGPlatform.login(game, callback);
        // The open id is "pgs-" plus the signed-in player id set in setUp.
        assertEquals("0 pgs-p1", outcome());
        assertEquals(TokenProvider.PLAY_GAMES, GGLoginSession.getCurrentSession().getTokenValue().getTokenProvider());
    }

    @Test
    public void playGamesFailuresGiveError() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.PLAY_GAMES);
        String error = String.valueOf(GGErrorCode.ERROR.getCode());
        metaData(app, "msdk.pgs.client_id", "client.apps");
        GGPlatform.login(game, callback);
        // Each of the three cases lacks one prerequisite, and every one gives the same generic
        // ERROR code.
        assertEquals("no app id", error, outcome());

        metaData(app, "com.google.android.gms.games.APP_ID", "123");
        GGPlatform.login(game, callback);
        assertEquals("no client id", error, outcome());

        metaData(app, "com.google.android.gms.games.APP_ID", "123", "msdk.pgs.client_id", "client.apps");
        PlayGames.setPlayer(null);
        GGPlatform.login(game, callback);
        assertEquals("no account", error, outcome());
    }

    private void twitterAnswers(int resultCode, Intent data) {
        // Uses whatever request code the SDK chose for the authorize request, rather than a fixed
        // constant.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(h_2.ACTION_AUTHORIZE, started.intent.getAction());
        assertTrue(GGPlatform.onActivityResult(started.requestCode, resultCode, data));
    }

    @Test
    public void twitterAuthorizeIsExchangedForTheSession() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.TWITTER);
        GGPlatform.login(game, callback);
        // "tk" and "ts" carry the token and the secret; the open id becomes "twitter-" plus the
        // token.
        twitterAnswers(Activity.RESULT_OK, new Intent().putExtra("tk", "t1").putExtra("ts", "s1"));
        assertEquals("0 twitter-t1", outcome());
    }

    @Test
    public void twitterCancelAndEmptySecretFail() throws Exception {
        GGPlatform.setLoginProvider(TokenProvider.TWITTER);
        GGPlatform.login(game, callback);
        twitterAnswers(Activity.RESULT_CANCELED, null);
        assertEquals(String.valueOf(GGErrorCode.USER_CANCELLED.getCode()), outcome());

        GGPlatform.login(game, callback);
        // A successful result with an empty secret does not produce a session and ends with
        // SESSION_NOT_INITIALIZED.
        twitterAnswers(Activity.RESULT_OK, new Intent().putExtra("tk", "t1").putExtra("ts", ""));
        assertEquals(String.valueOf(GGErrorCode.SESSION_NOT_INITIALIZED.getCode()), outcome());
    }
}
