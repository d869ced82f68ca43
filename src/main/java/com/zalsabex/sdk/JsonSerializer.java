package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.BBLogger;

import d.e.d.e_2;

public final class JsonSerializer {
  public static String toJson(JsonSerializable data) {
    // Any serialization failure is logged and yields "{}" rather than propagating.
    try {
      return new e_2().t(data);
    } catch (Exception e) {
      BBLogger.e(e);
    }
    return "{}";
  }
}
