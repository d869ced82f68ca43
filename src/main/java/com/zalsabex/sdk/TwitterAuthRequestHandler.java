/*
 * Runs a Twitter login and exchanges the resulting token and secret for a platform token on the
 * client's pending request. startAuth gives the stored activity and callback to the lazily built
 * Twitter auth client, and onActivityResult forwards matching results back to it. On success the
 * callback takes two fields of a TwitterAuthToken as token and secret and passes them to
 * onSuccess. onSuccess either reports SESSION_NOT_INITIALIZED or sends them through AuthService,
 * with TwitterAuthCompletion routing the reply to handleExchangeResult. Results that hold a token
 * are cached in the GGLoginSession for the pending request code before the listener is notified.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.t;
import com.twitter.sdk.android.core.v;

class TwitterAuthRequestHandler extends AuthRequestHandler {
  public final static String TAG = TwitterAuthRequestHandler.class.getSimpleName();
  /**
   * Taken once in the constructor from the client's activity launcher and reused by every
   * startAuth call.
   */
  private final Activity activity;
  /**
   * volatile so the instance built in getTwitterAuthClient is visible to other threads after the
   * locked null check.
   */
  private volatile com.twitter.sdk.android.core.identity.h_2 authClient;
  /**
   * One callback is shared by every login this handler starts; both branches report against the
   * client's current pending request.
   */
  private final com.twitter.sdk.android.core.c_2<v> callback = new com.twitter.sdk.android.core.c_2<v>() {
    @Override
    public void success(com.twitter.sdk.android.core.j<v> result) {
      v twitterSession = com.twitter.sdk.android.core.s.g().h().d();
      TwitterAuthToken authToken = twitterSession.a();
      String token = authToken.b;
      String secret = authToken.c;
      Log.d(TAG, "Got Twitter auth token");
      onSuccess(token, secret);
    }

    @Override
    public void failure(t exception) {
      Log.d(TAG, exception.toString());
      GGErrorCode errorCode = GGErrorCode.ERROR;
      // Only exception text containing "Authorize canceled." maps to USER_CANCELLED; any other
      // failure reports GGErrorCode.ERROR.
      if (exception.toString().contains("Authorize canceled.")) {
        errorCode = GGErrorCode.USER_CANCELLED;
      }
      onError(errorCode);
    }
  };

  TwitterAuthRequestHandler(AuthClient client) {
    super(client);
    defaultProvider = TokenProvider.TWITTER;
    activity = client.getActivityLauncher().getContext();
  }

  /**
   * Double-checked locking on the class creates one client per handler instance on first use;
   * startAuth and onActivityResult share it.
   */
  private com.twitter.sdk.android.core.identity.h_2 getTwitterAuthClient() {
    if(authClient == null) {
      synchronized (TwitterAuthRequestHandler.class) {
        if(authClient == null) {
          authClient = new com.twitter.sdk.android.core.identity.h_2();
        }
      }
    }
    return authClient;
  }

  /**
   * The caller supplies the request, here the one pending at success time, and the continuation
   * keeps it for the reply.
   */
  private void exchangeTokenFromGOP(String token, String secret, AuthClient.AuthClientRequest request) {
    bolts.Task task = AuthService.exchangeTwitterToken(token, secret, request.getApplicationId(), request.getRequestCode());
    task.continueWith(new TwitterAuthCompletion(this, request));
  }

  private void onError(GGErrorCode errorCode) {
    // Failures before the exchange go straight to the listener and skip the token cache.
    AuthClient.Result result = AuthClient.Result.createErrorResult(client.getPendingRequest(), errorCode.getCode());
    client.notifyListener(result);
  }

  private void onResult(AuthClient.Result result) {
    // Only results that hold a token are cached, under the session for the pending request code;
    // error results skip the cache but still reach the listener.
    if (result != null && result.token != null) {
      GGLoginSession session = GGLoginSession.getSession(client.getPendingRequest().getRequestCode());
      if (session != null) {
        session.getCache().putToken(result.token);
      }
    }
    client.notifyListener(result);
  }

  private void onSuccess(String token, String secret) {
    // A null or empty token or secret stops the flow with SESSION_NOT_INITIALIZED instead of
    // calling the server.
    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
      AuthClient.Result result = AuthClient.Result.createErrorResult(client.getPendingRequest(), GGErrorCode.SESSION_NOT_INITIALIZED.getCode());
      client.notifyListener(result);
    } else {
      exchangeTokenFromGOP(token, secret, client.getPendingRequest());
    }
  }

  /**
   * Uses the same mapping as the Play Games handler. SUCCESS gives a token Result with expiry,
   * open id and platform, any other server code is passed on, and a faulted, cancelled, unfinished
   * or empty task gives UNKNOWN_ERROR; onResult then caches any token before notifying.
   */
  public Void handleExchangeResult(AuthClient.AuthClientRequest request, bolts.Task task) {
    int errCode = GGErrorCode.UNKNOWN_ERROR.getCode();
    // only a finished, non-failed task with a response is handled as a server reply
    if (!task.isFaulted() && !task.isCancelled() && task.isCompleted() && task.getResult() != null) {
      ExchangeTokenResp exchangeTokenResp = (ExchangeTokenResp) task.getResult();

      AuthClient.Result result;
      if (exchangeTokenResp.getErrorCode() == GGErrorCode.SUCCESS.getCode()) {
        String token = exchangeTokenResp.getAccessToken();
        AuthToken authToken = new AuthToken(token, getTokenProviderFromPlatform(exchangeTokenResp.getPlatform()), exchangeTokenResp.getPlatform());
        authToken.setExpiryTimestamp(exchangeTokenResp.getExpireTime());
        result = AuthClient.Result.createTokenResult(request, authToken, exchangeTokenResp.getOpenId(), exchangeTokenResp.getPlatform());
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

  @Override
  boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest request) {
    // A result whose request code equals the value from the Twitter auth client is forwarded to
    // that client and claimed with true; any other code returns false.
    if (requestCode == getTwitterAuthClient().d()) {
      getTwitterAuthClient().f(requestCode, resultCode, data);
      return true;
    }
    return false;
  }

  @Override
  boolean startAuth(AuthClient.AuthClientRequest request) {
    BBLogger.d("Start twitter auth");
    if (request == null) {
      return false;
    }

    // true is returned immediately; any outcome reaches the client only through the callback
    // methods above.
    getTwitterAuthClient().a(activity, callback);

    return true;
  }
}
