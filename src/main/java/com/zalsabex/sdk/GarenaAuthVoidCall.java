package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs withUI$lambda$6 on target; call always returns null.
 */
public final class GarenaAuthVoidCall implements Callable {
  public final GarenaAuthActivity$1 target;

  public GarenaAuthVoidCall(GarenaAuthActivity$1 target) {
    this.target = target;
  }

  @Override
  public final Object call() {
    this.target.withUI$lambda$6();
    return null;
  }
}
