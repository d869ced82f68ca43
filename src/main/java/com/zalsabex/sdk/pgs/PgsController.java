/*
 * Links Google Play Games Recall with the SDK's auth backend, as chains of Bolts tasks. Both
 * public entry points sign the player into Play Games and then ask the Recall client for a session
 * id. recallToken sends that id to AuthService to fetch a stored token, while saveToken pairs it
 * with the current login session's access token and uploads both. Play Games listener callbacks
 * are turned into Bolts tasks through TaskCompletionSource, so a failed step faults the chain and
 * skips every later onSuccessTask step.
 */
package com.zalsabex.sdk.pgs;

import android.app.Activity;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.google.android.gms.games.PlayGames;

import java.util.Arrays;
import java.util.List;

public class PgsController {

  /**
   * Runs on a background executor and faults with IllegalArgumentException when no Play Games app
   * id is configured, or when there is no current session or it has no token, so saveToken never
   * reaches the upload without a token.
   */
  private static Task<String> getCurrentSessionAccessToken(CancellationToken cancellationToken) {
    return Task.callInBackground(() -> {
      if (!Helper.hasGooglePlayGameAppId(GGPlatform.getApplicationContext())) {
        throw new IllegalArgumentException("Invalid Google Play Games app id");
      }

      final GGLoginSession session = GGLoginSession.getCurrentSession();
      if (session != null) {
        final AuthToken authToken = session.getTokenValue();
        if (authToken != null) {
          return authToken.getAuthToken();
        }
      }
      throw new IllegalArgumentException(GGErrorCode.GOP_ERROR_TOKEN.getStringValue());
    }, cancellationToken);
  }

  private static Task<String> getRecallSessionId(Activity activity, CancellationToken cancellationToken) {
    return signIn(activity, cancellationToken)
      .onSuccessTask(signInTask -> {
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        // The Recall request starts only after sign-in succeeded; its listener completes tcs with
        // the session id, or with an IllegalArgumentException carrying the original message or a
        // fallback text.
        PlayGames.getRecallClient(activity)
          .requestRecallAccess()
          .addOnCompleteListener((t) -> {
            if (t.isSuccessful()) {
              tcs.setResult(t.getResult().getSessionId());
            } else {
              Exception exception = t.getException();
              tcs.setError(
                new IllegalArgumentException(exception != null ? exception.getMessage() : "retrieve session id failed"));
            }
          });
        return tcs.getTask();
      });
  }

  public static Task<RecallTokenResponse> recallToken(Activity activity, CancellationToken cancellationToken) {
    return getRecallSessionId(activity, cancellationToken)
      .onSuccessTask(sessionIdTask -> AuthService.recallPGSSessionToken(sessionIdTask.getResult()));
  }

  public static Task<SaveTokenResponse> saveToken(Activity activity, CancellationToken cancellationToken) {
    // Both tasks are built here, so the token lookup and the sign-in plus recall chain run side by
    // side; whenAllResult keeps the list order, which the indices below rely on, and faults if
    // either task fails.
    return Task.whenAllResult(
      Arrays.asList(
        getCurrentSessionAccessToken(cancellationToken),
        getRecallSessionId(activity, cancellationToken))
    ).onSuccessTask(resultsTask -> {
      // results: [0] = current access token, [1] = recall session id
      List<String> results = resultsTask.getResult();
      return AuthService.uploadPGSSessionId(results.get(0), results.get(1));
    });
  }

  private static Task<Void> signIn(Activity activity, CancellationToken cancellationToken) {
    // The cancellation token is checked only before the sign-in client is fetched; once signIn has
    // started, it runs to completion.
    return Task.call(() -> PlayGames.getGamesSignInClient(activity), cancellationToken)
      .onSuccessTask((client) -> {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        client
          .getResult()
          .signIn()
          .addOnCompleteListener(authenticationResult -> {
            // A call that succeeds but reports the player as not authenticated is failed the same
            // way as a call that did not succeed.
            boolean isAuthenticated = authenticationResult.isSuccessful() &&
              authenticationResult.getResult().isAuthenticated();
            if (!isAuthenticated) {
              tcs.setError(new IllegalStateException("Authenticate failed"));
            } else {
              tcs.setResult(null);
            }
          });
        return tcs.getTask();
      });
  }
}
