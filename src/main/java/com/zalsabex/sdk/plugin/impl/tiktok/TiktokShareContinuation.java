/*
 * Adapts the plugin's onFilePathsReady to a Bolts continuation: it holds the content, activity and
 * openApi captured when the share started and, once the file-path task completes, passes them
 * together with that task to the plugin and returns its result.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;

import bolts.Continuation;
import bolts.Task;

import com.bytedance.sdk.open.tiktok.c.a_2;
import com.ixtefen.android.share.model.ShareContent;

public final class TiktokShareContinuation implements Continuation {
    public final TiktokVideoSharePlugin plugin;

    public final ShareContent content;

    public final Activity activity;

    public final a_2 openApi;

    public TiktokShareContinuation(TiktokVideoSharePlugin plugin, ShareContent content, Activity activity, a_2 openApi) {
        this.plugin = plugin;
        this.content = content;
        this.activity = activity;
        this.openApi = openApi;
    }

    @Override
    public final Object then(Task task) {
        return this.plugin.onFilePathsReady(this.content, this.activity, this.openApi, task);
    }
}
