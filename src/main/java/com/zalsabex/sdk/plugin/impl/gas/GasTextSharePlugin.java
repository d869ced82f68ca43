/*
 * Shares text content (title, description and thumbnail bytes) with the Gas app through an
 * explicit intent started for a result, then turns the returned result code into a published error
 * code. executeAction applies the same three guards as the photo and url plugins, in the same
 * order, before it builds the intent. onActivityResult then finishes the exchange by publishing
 * SUCCESS or UNKNOWN_ERROR. getRequestCode supplies the code the intent is started with.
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

public class GasTextSharePlugin extends GGPlugin<GGTextShare, PluginResult> {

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
        // Prefers the first package if it is installed and otherwise assumes the second, in the
        // same way as the sibling plugins.
        String sPackage = Helper.isPackageInstalled("com.ixtefen.gas", activity) ? "com.ixtefen.gas"
            : "com.ixtefen.gaslite";
        intent.setClassName(sPackage, "com.ixtefen.gameauth.GPProxyCommonActivity");
        intent.setAction("com.ixtefen.gas.intent.GAME_SHARE");

        intent.putExtra("com.ixtefen.msdk.share.MediaTagName", param.getMediaTag());
        intent.putExtra("com.ixtefen.msdk.share.Title", param.getTitle());
        // Url is sent as an empty string rather than left out, and ItemType 0 below marks this as
        // a text share.
        intent.putExtra("com.ixtefen.msdk.share.Url", "");
        intent.putExtra("com.ixtefen.msdk.share.OpenId", GGLoginSession.getCurrentSession().getOpenId());
        intent.putExtra("com.ixtefen.msdk.share.Description", param.getDesc());
        intent.putExtra("com.ixtefen.msdk.share.ItemType", 0);
        intent.putExtra("com.ixtefen.msdk.share.ShareTo", param.getScene());
        // The thumbnail bytes and their length are taken from the param as given, and nothing
        // checks that the length matches the array size.
        intent.putExtra("com.ixtefen.msdk.share.ImgData", param.getThumbData());
        intent.putExtra("com.ixtefen.msdk.share.ImgDataLength", param.getThumDataLength());
        intent.putExtra("com.ixtefen.msdk.share.GameId", param.getGameId());
        intent.putExtra("com.ixtefen.msdk.share.AutoAuth", false);
        intent.putExtra("com.ixtefen.msdk.share.SDKVer", GGPlatform.GGGetSDKVersion());
        intent.putExtra("com.ixtefen.msdk.share.SDKEnv", SDKConstants.getEnvironment().toString());

        // No result is published at this point, because completion is reported only from
        // onActivityResult.
        activity.startActivityForResult(intent, getRequestCode());
    }

    @Override
    public boolean onActivityResult(Activity activity, int resultCode, Intent data) {
        // Any result other than RESULT_OK, a cancel included, is reported as UNKNOWN_ERROR, and
        // the returned Intent data is not read.
        GGErrorCode errorCode = GGErrorCode.UNKNOWN_ERROR;
        if (resultCode == Activity.RESULT_OK) {
            errorCode = GGErrorCode.SUCCESS;
        }
        publishResult(activity, errorCode.getCode(), "");

        // Returns true on every path once the result has been published.
        return true;
    }

    @Override
    public String getId() {
        return "gas.share.text";
    }

    @Override
    public Integer getRequestCode() {
        return 2894;
    }
}
