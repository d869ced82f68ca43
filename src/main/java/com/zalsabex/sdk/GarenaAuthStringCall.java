package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs withUI$lambda$5 on target with arg; call always returns null.
 */
public final class GarenaAuthStringCall implements Callable {
  public final GarenaAuthActivity$1 target;
  public final String arg;

  public GarenaAuthStringCall(GarenaAuthActivity$1 target, String arg) {
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final Object call() {
    this.target.withUI$lambda$5(this.arg);
    return null;
  }
}
