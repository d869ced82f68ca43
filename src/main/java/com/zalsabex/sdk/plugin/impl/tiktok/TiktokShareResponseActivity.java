/*
 * Receives the share result through the SDK: onCreate passes the launching intent to
 * tikTokOpenApi.b with this activity as handler, and a response or error intent is forwarded to
 * the plugin registered under "tiktok.share" before the activity finishes.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.GGPluginManager;
import com.bytedance.sdk.open.tiktok.f.a.a_2;

public class TiktokShareResponseActivity extends Activity implements a_2 {
    private com.bytedance.sdk.open.tiktok.c.a_2 tikTokOpenApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tikTokOpenApi = com.bytedance.sdk.open.tiktok.a_2.a(this);
        // Hand the incoming intent to the SDK, which calls back
        // onResp or onErrorIntent on this activity.
        tikTokOpenApi.b(getIntent(), this);
    }

    private TiktokVideoSharePlugin getPlugin() {
        return (TiktokVideoSharePlugin) GGPluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    public void onReq(com.bytedance.sdk.open.tiktok.f.b.a_2 request) {
        // Requests are not handled.
    }

    /**
     * Finishing right after forwarding removes this activity; the plugin publishes only if it
     * still holds a live activity reference.
     */
    @Override
    public void onResp(com.bytedance.sdk.open.tiktok.f.b.b_2 response) {
        getPlugin().handleSDKResponse(response);
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        getPlugin().handleSDKError(intent);
        finish();
    }
}
