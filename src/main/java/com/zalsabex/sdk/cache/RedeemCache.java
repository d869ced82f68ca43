/*
 * Reads and writes one string under KEY in the private file "msdk_redeem".
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsabex.sdk.GGPlatform;

/**
 * The cookie session that the redeem calls send back, kept in the SDK's shared preferences.
 */
public class RedeemCache {
    private static final String KEY = "msdk_token_session";

    /**
     * Opened when the object is built, so GGPlatform.initialize must have run first; otherwise
     * getApplicationContext is null and construction throws.
     */
    private final SharedPreferences prefs =
            GGPlatform.getApplicationContext().getSharedPreferences("msdk_redeem", Context.MODE_PRIVATE);

    /**
     * "" when none is stored.
     */
    public String getMsdkTokenSession() {
        return prefs.getString(KEY, "");
    }

    public void setMsdkTokenSession(String session) {
        prefs.edit().putString(KEY, session).apply();
    }
}
