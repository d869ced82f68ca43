package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

/**
 * Stand-in for the TikTok open SDK's factory (not served): b keeps the configuration (init), a
 * makes the open API for an activity (create), or null before init.
 */
public final class a_2 {
    private static b_2 config;

    private a_2() {
    }

    public static void b(b_2 configuration) {
        config = configuration;
    }

    public static com.bytedance.sdk.open.tiktok.c.a_2 a(Activity activity) {
        return config == null ? null : new com.bytedance.sdk.open.tiktok.c.a_2(activity, config.clientKey);
    }
}
