package com.zalsabex.sdk;

import android.content.Context;

/**
 * The game's entry to the SDK. A game calls initialize once, before anything else.
 */
public final class GGPlatform {
    private static final String SDK_VERSION = "4.0.0";

    private static Context applicationContext;
    private static String appId = "";
    private static String appKey = "";

    private GGPlatform() {
    }

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context.getApplicationContext();
        GGPlatform.appId = appId;
        GGPlatform.appKey = appKey;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String GGGetSDKVersion() {
        return SDK_VERSION;
    }
}
