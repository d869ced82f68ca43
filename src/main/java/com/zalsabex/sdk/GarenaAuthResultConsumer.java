package com.zalsabex.sdk;

/**
 * Casts the value to Boolean for finishIfFailed of the web-login activity; a non-Boolean value throws ClassCastException.
 */
public final class GarenaAuthResultConsumer implements kotlin.jvm.functions.Function1 {
  public final EmailAuthActivity target;

  public GarenaAuthResultConsumer(EmailAuthActivity target) {
    this.target = target;
  }

  @Override
  public final Object invoke(Object value) {
    this.target.finishIfFailed((Boolean) value);
    return null;
  }
}
