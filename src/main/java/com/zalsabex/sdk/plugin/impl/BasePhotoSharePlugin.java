/*
 * Builds an image-share intent from a GGPhotoShare and starts it for a result. When a file path is
 * present, FileUtil turns it into a content URI, which is attached as the stream with read
 * permission. The media tag, scene and game id go into extras under fixed keys. Subclasses can
 * change the intent action. The result comes back through GGPluginManager.onActivityResult under
 * getRequestCode.
 */
package com.zalsabex.sdk.plugin.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.helper.FileUtil;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.PluginResult;

import java.io.File;

/**
 * The plain photo share: the image, when a file is given, as a stream to whatever app takes
 * getIntentAction().
 */
public abstract class BasePhotoSharePlugin extends GGPlugin<GGPhotoShare, PluginResult> {

    /**
     * Sends the plain share; it does not go through executeAction.
     */
    @Override
    public void execute(Activity activity, GGPhotoShare param) {
        Intent intent = new Intent(getIntentAction());
        intent.setType("image/*");
        // An empty or null path sends the share without an image, and so does a file for which
        // FileUtil returns no URI.
        if (!TextUtils.isEmpty(param.getFile())) {
            Uri uri = FileUtil.getUriForFile(activity, new File(param.getFile()));
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without holding a storage permission
                // of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.putExtra("com.ixtefen.msdk.share.MediaTagName", param.getMediaTag());
        intent.putExtra("com.ixtefen.msdk.share.ShareTo", param.getScene());
        intent.putExtra("com.ixtefen.msdk.share.GameId", param.getGameId());
        // The request code is unboxed here, so a subclass that uses this path must return a
        // non-null getRequestCode.
        activity.startActivityForResult(intent, getRequestCode());
    }

    protected String getIntentAction() {
        return Intent.ACTION_SEND;
    }
}
