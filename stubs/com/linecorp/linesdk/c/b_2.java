package com.linecorp.linesdk.c;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;

/**
 * Stand-in for the LINE SDK's access-token cache of one channel (not served), kept in shared
 * preferences.
 */
public class b_2 {
    private final SharedPreferences prefs;

    public b_2(Context context, String channelId) {
        prefs = context.getSharedPreferences("com.linecorp.linesdk.accesstoken." + channelId, Context.MODE_PRIVATE);
    }

    /** The cached token, or null. */
    public LineAccessToken a() {
        String token = prefs.getString("accessToken", null);
        if (token == null) {
            return null;
        }
        return new LineAccessToken(token, prefs.getLong("expiresIn", 0), prefs.getLong("issuedClientTime", 0));
    }

    /** Caches the token. */
    public void a(LineAccessToken token) {
        // Values are written unencrypted, unlike the SDK's cache, which encrypts them before
        // storing.
        prefs.edit()
                .putString("accessToken", token.getTokenString())
                .putLong("expiresIn", token.getExpiresInMillis())
                .putLong("issuedClientTime", token.getIssuedClientTimeMillis())
                .apply();
    }

    /** Clears the cache. */
    public void b() {
        prefs.edit().clear().apply();
    }
}
