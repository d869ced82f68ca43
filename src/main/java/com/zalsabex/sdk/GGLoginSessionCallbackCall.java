package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that tells callback the session has opened; call always returns null.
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
    session.notifySessionOpened(this.callback);
    return null;
  }
}
