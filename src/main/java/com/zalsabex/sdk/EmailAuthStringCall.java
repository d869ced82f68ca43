package com.zalsabex.sdk;

import java.util.concurrent.Callable;

/**
 * Callable that runs withUI$lambda$0 on target with arg; call always returns null.
 */
public final class EmailAuthStringCall implements Callable {
  public final EmailAuthActivity$1 target;
  public final String arg;

  public EmailAuthStringCall(EmailAuthActivity$1 target, String arg) {
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final Object call() {
    this.target.withUI$lambda$0(this.arg);
    return null;
  }
}
