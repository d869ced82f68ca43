/*
 * Shares a url with the Gas app through an explicit intent started for a result. It reuses
 * GGTextShare as its parameter type but sends only the url, media tag, scene and game id from it,
 * with no title, description or image. The guard order, package choice and result mapping match
 * the text plugin. Only the extras, ItemType 2 and request code 2896 differ.
 */
package com.zalsabex.sdk.plugin.impl.gas;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.GGTextShare;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGErrorCode;

public class GasUrlSharePlugin extends GGPlugin<GGTextShare, PluginResult> {

    @Override
    protected void executeAction(Activity activity, GGTextShare param) {

        if (param == null) {
            publishResult(activity, GGErrorCode.ERROR_IN_PARAMS.getCode());
            return;
        }

        if (!GGPlatform.GGIsPlatformInstalled(activity, 1)) {
            publishResult(activity, GGErrorCode.APP_NOT_INSTALLED.getCode());
            return;
        }

        if (!Helper.isSupportGasShare(activity)) {
            publishResult(activity, GGErrorCode.UNSUPPORTED_API.getCode());
            return;
        }

        Intent intent = new Intent();
        String sPackage = Helper.isPackageInstalled("com.ixtefen.gas", activity) ? "com.ixtefen.gas"
            : "com.ixtefen.gaslite";
        intent.setClassName(sPackage, "com.ixtefen.gameauth.GPProxyCommonActivity");
        intent.setAction("com.ixtefen.gas.intent.GAME_SHARE");

        intent.putExtra("com.ixtefen.msdk.share.MediaTagName", param.getMediaTag());
        // The url is passed through without any check that it is non-null or non-empty.
        intent.putExtra("com.ixtefen.msdk.share.Url", param.getUrl());
        intent.putExtra("com.ixtefen.msdk.share.OpenId", GGLoginSession.getCurrentSession().getOpenId());
        intent.putExtra("com.ixtefen.msdk.share.ItemType", 2);
        intent.putExtra("com.ixtefen.msdk.share.ShareTo", param.getScene());
        intent.putExtra("com.ixtefen.msdk.share.GameId", param.getGameId());
        intent.putExtra("com.ixtefen.msdk.share.AutoAuth", false);
        intent.putExtra("com.ixtefen.msdk.share.SDKVer", GGPlatform.GGGetSDKVersion());
        intent.putExtra("com.ixtefen.msdk.share.SDKEnv", SDKConstants.getEnvironment().toString());

        // The share outcome is published later from onActivityResult, not from here.
        activity.startActivityForResult(intent, getRequestCode());
    }

    @Override
    public boolean onActivityResult(Activity activity, int resultCode, Intent data) {
        // RESULT_OK maps to SUCCESS, while a cancel or any other code maps to UNKNOWN_ERROR, which
        // is published with an empty message.
        GGErrorCode errorCode = GGErrorCode.UNKNOWN_ERROR;
        if (resultCode == Activity.RESULT_OK) {
            errorCode = GGErrorCode.SUCCESS;
        }
        publishResult(activity, errorCode.getCode(), "");

        return true;
    }

    @Override
    public String getId() {
        return "gas.share.url";
    }

    @Override
    public Integer getRequestCode() {
        return 2896;
    }
}
