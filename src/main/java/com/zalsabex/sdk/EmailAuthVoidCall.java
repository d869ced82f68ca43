package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs withUI$lambda$1 on target; call always returns null.
 */
public final class EmailAuthVoidCall implements Callable {
  public final EmailAuthActivity$1 target;

  public EmailAuthVoidCall(EmailAuthActivity$1 target) {
    this.target = target;
  }

  @Override
  public final Object call() {
    this.target.withUI$lambda$1();
    return null;
  }
}
