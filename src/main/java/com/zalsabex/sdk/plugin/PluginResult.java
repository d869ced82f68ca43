/*
 * An immutable record of one plugin run's outcome, delivered to the game's callback.
 */
package com.zalsabex.sdk.plugin;

/**
 * What a plugin run ends with: the plugin, an error code (0 is success) and a message.
 */
public class PluginResult {
    public final String pluginId;
    public final int errorCode;
    public final String message;

    public PluginResult(String pluginId, int errorCode, String message) {
        this.pluginId = pluginId;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        // Joins the three fields with colons; for example, a success with an empty message prints
        // as "<id>:0:".
        return pluginId + ":" + errorCode + ":" + message;
    }
}
