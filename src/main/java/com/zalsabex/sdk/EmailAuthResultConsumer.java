package com.zalsabex.sdk;

/**
 * Casts the value to Boolean for onCreate$lambda$0; a non-Boolean value throws ClassCastException.
 */
public final class EmailAuthResultConsumer implements e.w.b.l {
  public final EmailAuthActivity target;

  public EmailAuthResultConsumer(EmailAuthActivity target) {
    this.target = target;
  }

  @Override
  public final Object invoke(Object value) {
    this.target.onCreate$lambda$0((Boolean) value);
    return null;
  }
}
