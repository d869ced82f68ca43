package com.zalsabex.sdk.plugin.impl.tiktok;

import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.PluginResult;

/**
 * A TikTok share plugin, run with its share content.
 */
public abstract class TikTokBasePlugin<T> extends GGPlugin<T, PluginResult> {
}
