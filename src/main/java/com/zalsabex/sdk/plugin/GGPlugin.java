/*
 * Base class for features a game triggers by id. GGPluginManager sets the callback and calls
 * executeAction. The plugin then reports its outcome through one of the publishResult overloads,
 * which wrap it in a PluginResult tagged with getId. A plugin that starts activities returns a
 * request code so the manager can route onActivityResult back to it. By default, that maps the
 * activity result to success or unknown error.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.GGPlatform;

/**
 * A feature that a game runs with a parameter and that ends with one result to the game's
 * callback. Results of the activities it starts come back under its request code.
 */
public abstract class GGPlugin<P, R> {
    /**
     * Package-private so GGPluginManager can set it before each run; while it is null, published
     * results are dropped.
     */
    GGPlatform.Callback<PluginResult> callback;

    /**
     * The key the plugin is registered and looked up under, and the id carried by each
     * PluginResult it publishes.
     */
    public abstract String getId();

    protected abstract void executeAction(Activity activity, P param);

    /**
     * Runs the plugin.
     */
    public void execute(Activity activity, P param) {
        // Unlike GGPluginManager.execute, this leaves the callback unchanged, so a run started
        // here publishes to whatever callback an earlier run set.
        executeAction(activity, param);
    }

    /**
     * The request code of the activities it starts; null when it starts none.
     */
    public Integer getRequestCode() {
        return null;
    }

    /**
     * RESULT_OK publishes SUCCESS, anything else UNKNOWN_ERROR; true means handled.
     */
    public boolean onActivityResult(Activity activity, int resultCode, Intent data) {
        publishResult(activity, resultCode == Activity.RESULT_OK ? GGErrorCode.SUCCESS.getCode()
                : GGErrorCode.UNKNOWN_ERROR.getCode(), "");
        return true;
    }

    protected void publishResult(Activity activity, int errorCode) {
        // An int code is published with an empty message.
        publishResult(activity, errorCode, "");
    }

    protected void publishResult(Activity activity, GGErrorCode errorCode) {
        // The enum's own string value becomes the message.
        publishResult(activity, errorCode.getCode(), errorCode.getStringValue());
    }

    protected void publishResult(Activity activity, int errorCode, String message) {
        if (callback != null) {
            callback.onPluginResult(new PluginResult(getId(), errorCode, message));
        }
    }
}
