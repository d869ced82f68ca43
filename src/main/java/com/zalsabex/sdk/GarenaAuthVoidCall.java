package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that fails the web login with UNKNOWN_ERROR; call always returns null.
 */
public final class GarenaAuthVoidCall implements Callable {
  public final EmailAuthActivity target;

  public GarenaAuthVoidCall(EmailAuthActivity target) {
    this.target = target;
  }

  @Override
  public final Object call() {
    this.target.onAuthFailed(com.ixtefen.pay.android.GGErrorCode.UNKNOWN_ERROR.getCode());
    return null;
  }
}
