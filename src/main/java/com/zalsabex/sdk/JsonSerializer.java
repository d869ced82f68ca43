/*
 * Serializes data with Gson, logging any exception and returning "{}" instead of failing.
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.BBLogger;

import com.google.gson.Gson;

public final class JsonSerializer {
  public static String toJson(JsonSerializable data) {
    try {
      return new Gson().toJson(data);
    } catch (Exception e) {
      BBLogger.e(e);
    }
    return "{}";
  }
}
