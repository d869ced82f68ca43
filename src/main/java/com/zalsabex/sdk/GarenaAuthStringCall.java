package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs onAuthSuccess on the web-login activity with arg; call always returns null.
 */
public final class GarenaAuthStringCall implements Callable {
  public final EmailAuthActivity target;
  public final String arg;

  public GarenaAuthStringCall(EmailAuthActivity target, String arg) {
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final Object call() {
    this.target.onAuthSuccess(this.arg);
    return null;
  }
}
