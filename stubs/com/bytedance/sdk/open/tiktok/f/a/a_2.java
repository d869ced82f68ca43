package com.bytedance.sdk.open.tiktok.f.a;

import android.content.Intent;

/**
 * Stand-in for the TikTok open SDK's event handler (not served).
 */
public interface a_2 {
    void onReq(com.bytedance.sdk.open.tiktok.f.b.a_2 request);

    void onResp(com.bytedance.sdk.open.tiktok.f.b.b_2 response);

    void onErrorIntent(Intent intent);
}
