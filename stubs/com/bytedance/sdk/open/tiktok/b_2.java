package com.bytedance.sdk.open.tiktok;

/**
 * Stand-in for the TikTok open SDK's configuration (not served): the app's client key.
 */
public class b_2 {
    final String clientKey;

    public b_2(String clientKey) {
        this.clientKey = clientKey;
    }
}
