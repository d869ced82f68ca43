package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reads the app's SDK settings, which the game puts in its manifest's application meta-data.
 */
public final class Helper {
    private Helper() {
    }

    /**
     * The application's meta-data; empty when it has none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            BBLogger.e(e);
        }
        return new Bundle();
    }

    /**
     * The OAuth client id for Play Games server access, meta-data "msdk.pgs.client_id".
     */
    public static String getGooglePlayGamesClientId(Context context) {
        return getMetaData(context).getString("msdk.pgs.client_id", "");
    }

    /**
     * Whether the Play Games app id (meta-data "com.google.android.gms.games.APP_ID") is set.
     */
    public static boolean hasGooglePlayGameAppId(Context context) {
        Object appId = getMetaData(context).get("com.google.android.gms.games.APP_ID");
        return appId != null && !TextUtils.isEmpty(appId.toString());
    }

    /**
     * Seconds since the epoch.
     */
    public static int getTimeNow() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
