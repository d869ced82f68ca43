package com.zalsabex.sdk;

/**
 * Casts the value to Boolean for onCreate$lambda$4; a non-Boolean value throws ClassCastException.
 */
public final class GarenaAuthResultConsumer implements e.w.b.l {
  public final GarenaAuthActivity target;

  public GarenaAuthResultConsumer(GarenaAuthActivity target) {
    this.target = target;
  }

  @Override
  public final Object invoke(Object value) {
    this.target.onCreate$lambda$4((Boolean) value);
    return null;
  }
}
