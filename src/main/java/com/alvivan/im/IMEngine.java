/*
 * Writes a message to the Android log under one fixed tag. It uses error level for LOG_LEVEL_ERROR
 * and info level for any other level.
 */
package com.alvivan.im;

import android.util.Log;

/**
 * The IM engine's log.
 */
public class IMEngine {
    private static final String LOG_TAG = "AlviVan_IM";

    public static void WriteLog(CommonConst.LogLevel level, String message) {
        if (level == CommonConst.LogLevel.LOG_LEVEL_ERROR) {
            Log.e(LOG_TAG, message);
        } else {
            Log.i(LOG_TAG, message);
        }
    }
}
