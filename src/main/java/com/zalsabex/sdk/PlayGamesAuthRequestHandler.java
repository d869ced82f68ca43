/*
 * Runs a Play Games sign-in and turns it into a platform token for the client's pending request.
 * startAuth initializes the SDK, checks for an app id and asks whether the player is already
 * signed in; if not, signIn runs first. requestAuthToken then fetches a server auth code for the
 * configured client id. exchangeTokenFromGOP sends that code to AuthService, and
 * PlayGamesAuthCompletion routes the reply to handleExchangeResult. Failures along the way become
 * error Results passed to the client listener through onResult.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

public class PlayGamesAuthRequestHandler extends AuthRequestHandler {
  /**
   * Created in startAuth; signIn and requestAuthToken dereference it, so they depend on startAuth
   * having run first.
   */
  private GamesSignInClient gamesSignInClient;

  protected PlayGamesAuthRequestHandler(AuthClient client) {
    super(client);
    defaultProvider = TokenProvider.PLAY_GAMES;
  }

  private void exchangeTokenFromGOP(String token) {
    // The request is read now and captured in the continuation, so the reply is tied to the
    // request that was pending when the exchange began.
    final AuthClient.AuthClientRequest request = client.getPendingRequest();
    bolts.Task task =
        AuthService.exchangePGSToken(token, request.getApplicationId(), request.getRequestCode());
    task.continueWith(new PlayGamesAuthCompletion(this, request));
  }

  private String getErrorMessage(Exception e) {
    // Falls back to "Unknown" so a null exception still yields readable text in the error message.
    return e != null ? e.getMessage() : "Unknown";
  }

  private void onError(String msg) {
    // These errors always carry GGErrorCode.ERROR plus the message text, unlike exchange failures,
    // which carry the server code or UNKNOWN_ERROR.
    AuthClient.Result result =
        AuthClient.Result.createErrorResult(
            client.getPendingRequest(), "error", msg, GGErrorCode.ERROR.getCode());
    onResult(result);
  }

  private void onResult(AuthClient.Result result) {
    // A null result is never passed to the listener; control goes back to the client through
    // tryHandler instead.
    if (result != null) {
      client.notifyListener(result);
    } else {
      client.tryHandler();
    }
  }

  private void requestAuthToken() {
    final String clientId = Helper.getGooglePlayGamesClientId(client.getContext());
    // A null or empty client id fails the flow before any Play Games call is made.
    if (TextUtils.isEmpty(clientId)) {
      BBLogger.e("Invalid Google Play Games Client ID");
      onError("Failed to get Play Games OAuth token, reason: invalid Google Play Games Client ID");
      return;
    }
    BBLogger.d("Request Play Games OAuth token");
    // Passing false does not force a refresh token; the server auth code returned on success is
    // what the exchange sends.
    gamesSignInClient
        .requestServerSideAccess(clientId, false)
        .addOnCompleteListener(
            task -> {
              if (task.isSuccessful()) {
                String serverAuthCode = task.getResult();
                BBLogger.d("Got google play games token");
                // exchange token by OP
                exchangeTokenFromGOP(serverAuthCode);
              } else {
                BBLogger.e(task.getException());
                onError(
                    "Failed to get Play Games OAuth token, reason: "
                        + getErrorMessage(task.getException()));
              }
            });
  }

  private void signIn() {
    BBLogger.d("Request Play Games sign in");
    gamesSignInClient
        .signIn()
        .addOnCompleteListener(
            task -> {
              // getResult is read only when the task succeeded, so a failed task does not throw
              // here. A successful but unauthenticated result also takes the error path, where
              // getException is typically null and the message reads "Unknown".
              boolean isAuthenticated =
                  task.isSuccessful() && task.getResult().isAuthenticated();
              if (isAuthenticated) {
                requestAuthToken();
              } else {
                BBLogger.e(task.getException());
                onError(
                    "Failed to sign in Play Games, reason: "
                        + getErrorMessage(task.getException()));
              }
            });
  }

  /**
   * Called from PlayGamesAuthCompletion with the request captured at exchange time. A server reply
   * with SUCCESS becomes a token Result carrying the access token, the provider derived from the
   * platform, the expiry, the open id and the platform. Any other server code is forwarded as-is,
   * and a faulted, cancelled, unfinished or empty task gives UNKNOWN_ERROR.
   */
  public Void handleExchangeResult(AuthClient.AuthClientRequest request, bolts.Task task) {
    int errCode = GGErrorCode.UNKNOWN_ERROR.getCode();
    // only a finished, non-failed task with a response is handled as a server reply
    if (!task.isFaulted() && !task.isCancelled() && task.isCompleted() && task.getResult() != null) {
      ExchangeTokenResp exchangeTokenResp = (ExchangeTokenResp) task.getResult();

      AuthClient.Result result;
      if (exchangeTokenResp.getErrorCode() == GGErrorCode.SUCCESS.getCode()) {
        String token = exchangeTokenResp.getAccessToken();
        AuthToken authToken =
            new AuthToken(
                token,
                getTokenProviderFromPlatform(exchangeTokenResp.getPlatform()),
                exchangeTokenResp.getPlatform());
        // Expiry is taken directly from the server's expire time rather than computed locally.
        authToken.setExpiryTimestamp(exchangeTokenResp.getExpireTime());
        result =
            AuthClient.Result.createTokenResult(
                request, authToken, exchangeTokenResp.getOpenId(), exchangeTokenResp.getPlatform());
      } else {
        result = AuthClient.Result.createErrorResult(request, exchangeTokenResp.getErrorCode());
      }
      onResult(result);
    } else {
      AuthClient.Result result = AuthClient.Result.createErrorResult(request, errCode);
      onResult(result);
    }
    return null;
  }

  /**
   * Returns true for any request code without reading data; this flow reports its outcome through
   * task listeners instead.
   */
  @Override
  boolean onActivityResult(
      int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest request) {
    return true;
  }

  @Override
  boolean startAuth(AuthClient.AuthClientRequest request) {
    // SDK initialization and client creation run on every call, before the null check, replacing
    // any earlier gamesSignInClient.
    PlayGamesSdk.initialize(client.getContext());
    gamesSignInClient = PlayGames.getGamesSignInClient(client.getActivity());
    BBLogger.d("start Google Play Games Auth");
    if (request == null) {
      return false;
    }

    // Without a Play Games app id the handler returns false and no listener is notified.
    if (!Helper.hasGooglePlayGameAppId(client.getContext())) {
      BBLogger.d("Invalid Google Play Games app id");
      return false;
    }
    // startAuth returns true at once and the outcome arrives later through the listener. An
    // already authenticated player skips signIn and goes straight to requestAuthToken.
    gamesSignInClient
        .isAuthenticated()
        .addOnCompleteListener(
            task -> {
              boolean isAuthenticated =
                  task.isSuccessful() && task.getResult().isAuthenticated();
              if (isAuthenticated) {
                requestAuthToken();
              } else {
                signIn();
              }
            });
    return true;
  }
}
