/*
 * Registers a receiver for one action on an activity and forwards each broadcast it gets to the
 * plugin registered under "tiktok.share". A matching action is reported to the plugin as the user
 * staying in the app; a null intent or any other action is reported as an unknown broadcast error.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalsabex.sdk.exts.ContextExtsKt;
import com.zalsabex.sdk.plugin.GGPluginManager;

/**
 * Receives the TikTok OpenSDK "stay in" broadcast and reports the share result
 * to the TikTok share plugin.
 */
public class TiktokBroadcastReceiver extends BroadcastReceiver {
    private static final String TARGET_ACTION = "com.aweme.opensdk.action.stay.in.dy";

    /**
     * Each call registers a new receiver whose filter holds only TARGET_ACTION; the caller keeps
     * the returned instance so it can unregister it later.
     */
    public static TiktokBroadcastReceiver register(Activity activity) {
        TiktokBroadcastReceiver tiktokBroadcastReceiver = new TiktokBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TARGET_ACTION);
        ContextExtsKt.registerReceiverCompat(activity, tiktokBroadcastReceiver, intentFilter, true);
        return tiktokBroadcastReceiver;
    }


    private TiktokVideoSharePlugin getPlugin() {
        return (TiktokVideoSharePlugin) GGPluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TiktokVideoSharePlugin plugin = getPlugin();

        if (intent == null || !TextUtils.equals(intent.getAction(), TARGET_ACTION)) {
            plugin.handleUnknownBroadcastError();
            return;
        }

        plugin.handleUserInTiktokResponse();
    }
}
