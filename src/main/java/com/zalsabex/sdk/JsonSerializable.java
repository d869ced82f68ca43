package com.zalsabex.sdk;

/**
 * Marks a class that JsonSerializer turns into JSON with Gson.
 */
public interface JsonSerializable {
}
