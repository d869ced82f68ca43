/*
 * Sends all SDK messages to android.util.Log under the tag "MSDK", at the level the method name
 * gives.
 */
package com.zalsabex.sdk.helper;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class BBLogger {
    private static final String TAG = "MSDK";

    private BBLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String format, Object... args) {
        // Formats with String.format, so a format that does not match its arguments throws instead
        // of logging.
        Log.d(TAG, String.format(format, args));
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        // The throwable's toString becomes the message, and its stack trace is logged with it.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
