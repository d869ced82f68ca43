package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs inferKeychain$lambda$0 on session; call always returns null.
 */
public final class GGLoginSessionClearCall implements Callable {
  public final GGLoginSession session;

  public GGLoginSessionClearCall(GGLoginSession session) {
    this.session = session;
  }

  @Override
  public final Object call() {
    session.inferKeychain$lambda$0();
    return null;
  }
}
