package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that hands callback to the session's activity-result-launcher lambda; call always
 * returns null.
 */
public final class GGLoginSessionCallbackCall implements Callable {
  public final GGLoginSession session;
  public final GGLoginSession.SessionCallback callback;

  public GGLoginSessionCallbackCall(GGLoginSession session, GGLoginSession.SessionCallback callback) {
    this.session = session;
    this.callback = callback;
  }

  @Override
  public final Object call() {
    session.lambda$activityResultLauncher$0$com_zalsabex_sdk_GGLoginSession(this.callback);
    return null;
  }
}
