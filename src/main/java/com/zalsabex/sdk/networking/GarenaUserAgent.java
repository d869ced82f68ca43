/*
 * Builds the User-Agent text anew on every call, so it always shows the current SDK version and
 * app id.
 */
package com.zalsabex.sdk.networking;

import android.os.Build;

import com.zalsabex.sdk.GGPlatform;

/**
 * The User-Agent that the SDK sends: SDK version, app id and the device's Android release.
 */
public class GarenaUserAgent {
    @Override
    public String toString() {
        // The result has the shape "MSDK/<version> (Android <release>; <model>; app <id>)".
        return "MSDK/" + GGPlatform.GGGetSDKVersion() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + "; app " + GGPlatform.getAppId() + ")";
    }
}
