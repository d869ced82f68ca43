/*
 * Exercises PlayGamesService save, recall and restoreToken against a LocalSdkServer. The games app
 * id and client id are placed in the application metadata, and the player comes from
 * PlayGames.setPlayer. Results arrive only after the main looper runs, so await and
 * loginWithPlayGames idle it in a polling loop until something appears. Each session callback
 * records only its error code in sessions, and every check removes what it read so the next check
 * starts from an empty list.
 */
package com.zalsabex.sdk.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.server.LocalSdkServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesServiceTest {
    private LocalSdkServer server;
    private ActivityController<Activity> controller;
    private Activity game;
    private final List<Integer> sessions = new ArrayList<>();
    /**
     * Only the error code is kept; 0 is the success code every login and restore here must report.
     */
    private final GGLoginSession.SessionCallback sessionCallback = (session, errorCode) -> sessions.add(errorCode);

    @Before
    public void setUp() throws Exception {
        server = new LocalSdkServer().start(0);
        System.setProperty("msdk.server", server.getUrl());
        GGPlatform.initialize(RuntimeEnvironment.getApplication(), "42", "app-key");
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.gms.games.APP_ID", "123");
        metaData.putString("msdk.pgs.client_id", "client.apps");
        // The shadow package manager returns this metadata for the app, so the service finds the
        // ids set above.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = metaData;
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        // The player id shows up in the open id after a restore, as pgs-p1.
        PlayGames.setPlayer("p1");
    }

    @After
    public void tearDown() {
        System.clearProperty("msdk.server");
        server.stop();
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * time. Exactly one result must be present when polling stops.
     */
    private <T> Result<T> await(List<Result<T>> results) throws InterruptedException {
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Selects PLAY_GAMES as the login provider before login, then waits the same way for the
     * session callback and requires code 0.
     */
    private void loginWithPlayGames() throws InterruptedException {
        GGPlatform.setLoginProvider(TokenProvider.PLAY_GAMES);
        GGPlatform.login(game, sessionCallback);
        for (int i = 0; i < 250 && sessions.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(0), sessions.remove(0));
    }

    @Test
    public void savedTokenIsRecalledAndRestoredIntoTheSession() throws Exception {
        loginWithPlayGames();
        String token = GGLoginSession.getCurrentSession().getTokenValue().getAuthToken();
        List<Result<com.zalsabex.sdk.networking.model.SaveTokenResponse>> saved = new ArrayList<>();
        // The save must succeed before a recall can return the token.
        PlayGamesService.save(game, saved::add);
        assertTrue(await(saved).isSuccess());

        // Clearing the cached token means the token checked after recall can only have come from
        // the server.
        GGLoginSession.getCurrentSession().getCache().clearToken();
        List<Result<RecallTokenResponse>> recalled = new ArrayList<>();
        PlayGamesService.recall(game, recalled::add);
        RecallToken recallToken = await(recalled).getData().getRecallToken();
        assertEquals(token, recallToken.getAccessToken());

        // restoreToken puts the recalled token back into a session, and one idle pass is enough
        // for its callback to arrive.
        PlayGamesService.restoreToken(game, recallToken, sessionCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), sessions.remove(0));
        assertEquals("pgs-p1", GGLoginSession.getCurrentSession().getOpenId());
        assertEquals(TokenProvider.PLAY_GAMES, GGLoginSession.getCurrentSession().getTokenValue().getTokenProvider());
    }

    @Test
    public void failedSignInOrUnknownSessionIsAFailure() throws Exception {
        loginWithPlayGames();
        // Recall right after login, with nothing saved, is reported as USER_CANCELLED rather than
        // as an exception.
        List<Result<RecallTokenResponse>> unknown = new ArrayList<>();
        PlayGamesService.recall(game, unknown::add);
        assertEquals(GGErrorCode.USER_CANCELLED, await(unknown).getErrorCode());

        // With no player, sign-in fails and the result carries an exception whose message is
        // Authenticate failed.
        PlayGames.setPlayer(null);
        List<Result<RecallTokenResponse>> noAccount = new ArrayList<>();
        PlayGamesService.recall(game, noAccount::add);
        Result<RecallTokenResponse> failure = await(noAccount);
        assertFalse(failure.isSuccess());
        assertEquals("Authenticate failed", failure.getException().getMessage());
    }

    @Test
    public void tokenTheServerCallsInvalidIsRemoved() throws Exception {
        // restoreToken installs a token the server never issued, with no server check at this
        // step, as the next assertion shows. Its last argument is a time in seconds one minute
        // ahead of now.
        PlayGamesService.restoreToken(game, new RecallToken("forged", 14, "o1", System.currentTimeMillis() / 1000 + 60),
                sessionCallback);
        assertEquals("forged", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());

        List<Result<com.zalsabex.sdk.networking.model.SaveTokenResponse>> saved = new ArrayList<>();
        PlayGamesService.save(game, saved::add);

        // When the server refuses the save, the session's token is removed, so the session holds
        // no token afterwards.
        assertFalse(await(saved).isSuccess());
        assertNull(GGLoginSession.getCurrentSession().getTokenValue());
    }

    @Test
    public void destroyedActivityGetsNoCallback() throws Exception {
        loginWithPlayGames();
        List<Result<com.zalsabex.sdk.networking.model.SaveTokenResponse>> saved = new ArrayList<>();
        // The activity is destroyed before the reply can be delivered. After the wait and a looper
        // pass the list must still be empty, so a reply is dropped once its activity is gone.
        PlayGamesService.save(game, saved::add);
        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.isEmpty());
    }
}
