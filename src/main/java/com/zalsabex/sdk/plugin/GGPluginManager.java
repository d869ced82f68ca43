/*
 * Keeps one process-wide registry of the SDK's plugins by id, filled once when the singleton is
 * first requested. execute looks up a plugin, attaches the game's callback and runs the plugin's
 * executeAction. onActivityResult finds the plugin whose request code matches and lets it publish
 * to that same callback. getPlugin returns a registered plugin without attaching a callback.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.plugin.impl.gas.GasPhotoSharePlugin;
import com.zalsabex.sdk.plugin.impl.gas.GasTextSharePlugin;
import com.zalsabex.sdk.plugin.impl.gas.GasUrlSharePlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokInitializer;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokVideoSharePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's plugins under their ids. Made after GGPlatform.initialize; it registers the app's
 * TikTok key with the TikTok SDK.
 */
public final class GGPluginManager {
    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static GGPluginManager instance;

    /**
     * Filled only by the constructor and only read afterwards. Because it is a HashMap, the order
     * in which onActivityResult visits plugins is unspecified.
     */
    private final Map<String, GGPlugin<?, ?>> plugins = new HashMap<>();

    private GGPluginManager() {
        register(new GasPhotoSharePlugin());
        register(new GasTextSharePlugin());
        register(new GasUrlSharePlugin());
        register(new TiktokVideoSharePlugin());
        // Needs the platform's application context, so the first getInstance call must come after
        // the platform holds one.
        TiktokInitializer.initSDK(GGPlatform.getApplicationContext());
    }

    public static synchronized GGPluginManager getInstance() {
        if (instance == null) {
            instance = new GGPluginManager();
        }
        return instance;
    }

    private void register(GGPlugin<?, ?> plugin) {
        // A later plugin with the same id replaces the earlier one.
        plugins.put(plugin.getId(), plugin);
    }

    public GGPlugin<?, ?> getPlugin(String id) {
        return plugins.get(id);
    }

    /**
     * Runs the plugin with the game's parameter; its result goes to the callback. Returns false
     * for an unknown id. The plugin's own action runs (execute may be a fallback, as in the photo
     * share).
     */
    @SuppressWarnings("unchecked")
    public <P> boolean execute(Activity activity, String id, P param, GGPlatform.Callback<PluginResult> callback) {
        // The cast is unchecked, so a parameter of the wrong type fails only when the plugin uses
        // it, with a ClassCastException.
        GGPlugin<P, ?> plugin = (GGPlugin<P, ?>) plugins.get(id);
        if (plugin == null) {
            return false;
        }
        // Replaces any earlier callback, so only the latest caller receives results, including
        // results that arrive later through onActivityResult. executeAction is called directly, so
        // an override of execute does not run from here.
        plugin.callback = callback;
        plugin.executeAction(activity, param);
        return true;
    }

    /**
     * Hands an activity result to the plugin with that request code; true when one handled it.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (GGPlugin<?, ?> plugin : plugins.values()) {
            Integer code = plugin.getRequestCode();
            // Plugins with a null request code are skipped. The first match returns whatever its
            // onActivityResult returns, and no other plugin is tried.
            if (code != null && code == requestCode) {
                return plugin.onActivityResult(activity, resultCode, data);
            }
        }
        return false;
    }
}
