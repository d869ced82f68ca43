/*
 * Reads settings the SDK needs from the app's manifest meta-data and from the package manager:
 * meta-data keys, whether and in which version a GAS app is installed, and the current time in
 * seconds. Every meta-data getter asks the package manager again through getMetaData, and each
 * falls back to a default when its key is missing.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reads the app's SDK settings, which the game puts in its manifest's application meta-data.
 */
public final class Helper {
    /**
     * Checked in this order, so the full app wins over the lite one when both are installed.
     */
    private static final String[] GAS_PACKAGES = {"com.ixtefen.gas", "com.ixtefen.gaslite"};
    /** The GAS app versions from which it takes shares, and big image shares. */
    private static final long GAS_SHARE_VERSION = 300;
    private static final long GAS_BIG_IMAGE_SHARE_VERSION = 400;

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
            // Logged, and the empty bundle below lets every caller's default apply.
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
        // get and toString accept any value type; Android stores numeric-looking meta-data as
        // numbers, for which getString would give null.
        Object appId = getMetaData(context).get("com.google.android.gms.games.APP_ID");
        return appId != null && !TextUtils.isEmpty(appId.toString());
    }

    /**
     * Seconds since the epoch.
     */
    public static int getTimeNow() {
        // Truncates to whole seconds: 5999 ms gives 5.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static boolean isPackageInstalled(String packageName, Activity activity) {
        return getPackageInfo(packageName, activity) != null;
    }

    private static PackageInfo getPackageInfo(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is an expected answer here, so it is not logged.
            return null;
        }
    }

    /**
     * The version of the installed GAS app, the full one first; 0 without one.
     */
    private static long getGasVersion(Context context) {
        for (String packageName : GAS_PACKAGES) {
            PackageInfo info = getPackageInfo(packageName, context);
            if (info != null) {
                // With the full app at version 200 and the lite app at 500, this returns 200, so
                // isSupportGasShare is false.
                return info.getLongVersionCode();
            }
        }
        return 0;
    }

    public static boolean isSupportGasShare(Activity activity) {
        // Without either app the version is 0, so this is false.
        return getGasVersion(activity) >= GAS_SHARE_VERSION;
    }

    public static boolean isSupportGasBigImageShare(Activity activity) {
        return getGasVersion(activity) >= GAS_BIG_IMAGE_SHARE_VERSION;
    }

    /**
     * The TikTok client key, meta-data "msdk.tiktok.client_key"; empty when not set.
     */
    public static String getTikTokSecretKey(Context context) {
        return getMetaData(context).getString("msdk.tiktok.client_key", "");
    }
}
