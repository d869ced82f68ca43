package com.zalsabex.sdk.plugin.impl.tiktok;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.bytedance.sdk.open.tiktok.a_2;

/**
 * Register the app's TikTok Secret Key with the TikTok OpenSDK.
 */
public class TiktokInitializer {
    /**
     * Only static methods; never instantiated.
     */
    private TiktokInitializer() {
    }

    /**
     * Register the app's TikTok Secret Key with the TikTok OpenSDK.
     *
     * @param context Context used to look up the secret key.
     */
    public static void initSDK(Context context) {
        String tiktokSecretKey = Helper.getTikTokSecretKey(context);
        // Without a secret key only a warning is logged and nothing is registered with the SDK.
        if (!TextUtils.isEmpty(tiktokSecretKey)) {
            a_2.b(new com.bytedance.sdk.open.tiktok.b_2(tiktokSecretKey));
        } else {
            BBLogger.w("Tiktok Secret Key not found");
        }
    }
}
