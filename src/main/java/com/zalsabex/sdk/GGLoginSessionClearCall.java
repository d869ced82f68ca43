package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that clears the session's stored token; call always returns null.
 */
public final class GGLoginSessionClearCall implements Callable {
  public final GGLoginSession session;

  public GGLoginSessionClearCall(GGLoginSession session) {
    this.session = session;
  }

  @Override
  public final Object call() {
    session.clearToken();
    return null;
  }
}
