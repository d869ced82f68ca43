/*
 * Shares an image with the Gas app by sending an explicit intent that the calling activity starts
 * for a result. executeAction runs three guard checks in order, and each failure ends the call by
 * publishing an error code. It builds the intent itself only when big-image sharing is supported
 * and a file path is given; otherwise it hands the request to the base class's execute. The action
 * it sets on that intent is the same string that getIntentAction returns.
 */
package com.zalsabex.sdk.plugin.impl.gas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.FileUtil;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.impl.BasePhotoSharePlugin;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.File;

public class GasPhotoSharePlugin extends BasePhotoSharePlugin {

    @Override
    protected void executeAction(Activity activity, GGPhotoShare param) {

        // A null param publishes ERROR_IN_PARAMS before any platform or package query is made.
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

        // If big-image sharing is unsupported, or the path is null or empty, control falls through
        // to the base class call at the end of the method.
        if (Helper.isSupportGasBigImageShare(activity)) {
            String filePath = param.getFile();
            if (!TextUtils.isEmpty(filePath)) {
                final File file = new File(filePath);

                // A missing file is reported as UNKNOWN_ERROR with a message, so a uri to nothing
                // is never handed to the receiver.
                if (!file.exists()) {
                    BBLogger.i("File doesn't exist:" + filePath);
                    publishResult(activity, GGErrorCode.UNKNOWN_ERROR.getCode(), "File doesn't exist");
                    return;
                }

                // The file is turned into a uri for the receiving app, and a null result ends the
                // call with UNKNOWN_ERROR.
                final Uri fileUri = FileUtil.getUriForFile(activity, file);
                if (fileUri == null) {
                    publishResult(activity, GGErrorCode.UNKNOWN_ERROR.getCode());
                    return;
                }

                Intent intent = new Intent();

                // Uses the first package when it is installed and otherwise falls back to the
                // second, naming the same proxy activity in both cases.
                String sPackage = Helper.isPackageInstalled("com.ixtefen.gas", activity) ? "com.ixtefen.gas"
                        : "com.ixtefen.gaslite";
                intent.setClassName(sPackage, "com.ixtefen.gameauth.GPProxyCommonActivity");
                intent.setAction("com.ixtefen.gas.intent.GAME_SHARE");
                intent.setData(fileUri);
                //grant read permission on the uri to the receiving app
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra("com.ixtefen.msdk.share.MediaTagName", param.getMediaTag());
                // ItemType 1 marks an image share, while the text and url plugins send 0 and 2.
                intent.putExtra("com.ixtefen.msdk.share.ItemType", 1);
                intent.putExtra("com.ixtefen.msdk.share.OpenId", GGLoginSession.getCurrentSession().getOpenId());
                intent.putExtra("com.ixtefen.msdk.share.ShareTo", param.getScene());
                intent.putExtra("com.ixtefen.msdk.share.MessageExt", param.getMessageAction());
                // The file's byte count is narrowed to int to fill the length extra, so a
                // 3000-byte file sends 3000.
                intent.putExtra("com.ixtefen.msdk.share.ImgDataLength", (int) file.length());
                intent.putExtra("com.ixtefen.msdk.share.GameId", param.getGameId());
                intent.putExtra("com.ixtefen.msdk.share.AutoAuth", false);
                intent.putExtra("com.ixtefen.msdk.share.SDKVer", GGPlatform.GGGetSDKVersion());
                intent.putExtra("com.ixtefen.msdk.share.SDKEnv", SDKConstants.getEnvironment().toString());

                // Nothing is published here, because the outcome comes back later under request
                // code 2895.
                activity.startActivityForResult(intent, getRequestCode());
                return;
            }
        }

        super.execute(activity, param);
    }

    @Override
    public String getId() {
        return "gas.share.photo";
    }

    @Override
    protected String getIntentAction() {
        return "com.ixtefen.gas.intent.GAME_SHARE";
    }

    /**
     * 2895 sits between the text plugin's 2894 and the url plugin's 2896, so each share kind has
     * its own code.
     */
    @Override
    public Integer getRequestCode() {
        return 2895;
    }
}
