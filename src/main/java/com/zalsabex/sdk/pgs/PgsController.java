package com.zalsabex.sdk.pgs;

import android.app.Activity;

import c.d_2;
import c.i;
import c.j;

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
   * Fails rather than returning null when no Google Play Games app id is configured, or when there
   * is no current session or it holds no token. The missing-token failure carries the
   * GOP_ERROR_TOKEN string value as its message.
   */
  private static i<String> getCurrentSessionAccessToken(d_2 cancellationToken) {
    return i.g(() -> {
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

  private static i<String> getRecallSessionId(Activity activity, d_2 cancellationToken) {
    return signIn(activity, cancellationToken)
      .C(signInTask -> {
        // The recall request is made inside the continuation of signIn, so it is chained after the
        // sign-in step.
        j<String> tcs = new j<>();
        PlayGames.getRecallClient(activity)
          .requestRecallAccess()
          .addOnCompleteListener((t) -> {
            if (t.isSuccessful()) {
              tcs.d(t.getResult().getSessionId());
            } else {
              // A failed recall request with no exception still fails, with a fixed message.
              Exception exception = t.getException();
              tcs.c(
                new IllegalArgumentException(exception != null ? exception.getMessage() : "retrieve session id failed"));
            }
          });
        return tcs.a();
      });
  }

  public static i<RecallTokenResponse> recallToken(Activity activity, d_2 cancellationToken) {
    return getRecallSessionId(activity, cancellationToken)
      .C(sessionIdTask -> AuthService.recallPGSSessionToken(sessionIdTask.v()));
  }

  public static i<SaveTokenResponse> saveToken(Activity activity, d_2 cancellationToken) {
    // The list order sets the result indexes read below.
    return i.L(
      Arrays.asList(
        getCurrentSessionAccessToken(cancellationToken),
        getRecallSessionId(activity, cancellationToken))
    ).C(resultsTask -> {
      // results: [0] = current access token, [1] = recall session id
      List<String> results = resultsTask.v();
      return AuthService.uploadPGSSessionId(results.get(0), results.get(1));
    });
  }

  private static i<Void> signIn(Activity activity, d_2 cancellationToken) {
    return i.c(() -> PlayGames.getGamesSignInClient(activity), cancellationToken)
      .C((client) -> {
        j<Void> tcs = new j<>();
        client
          .v()
          .signIn()
          .addOnCompleteListener(authenticationResult -> {
            // A completed sign-in that reports not authenticated fails just like an unsuccessful
            // task. The && short-circuits, so getResult is only read on success.
            boolean isAuthenticated = authenticationResult.isSuccessful() &&
              authenticationResult.getResult().isAuthenticated();
            if (!isAuthenticated) {
              tcs.c(new IllegalStateException("Authenticate failed"));
            } else {
              tcs.d(null);
            }
          });
        return tcs.a();
      });
  }
}
