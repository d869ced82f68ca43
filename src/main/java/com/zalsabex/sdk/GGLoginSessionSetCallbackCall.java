package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that hands callback to setCallback$lambda$3$lambda$2 on session; call always returns
 * null.
 */
public final class GGLoginSessionSetCallbackCall implements Callable {
  public final GGLoginSession session;
  public final GGLoginSession.SessionCallback callback;

  public GGLoginSessionSetCallbackCall(GGLoginSession session, GGLoginSession.SessionCallback callback) {
    this.session = session;
    this.callback = callback;
  }

  @Override
  public final Object call() {
    session.setCallback$lambda$3$lambda$2(callback);
    return null;
  }
}
