/*
 * Stores an AuthToken as Gson JSON in the file "msdk_session", one entry per key, so several
 * sessions share the file. Each read parses a new object, and changing that object stores nothing
 * until putToken is called again.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalsabex.sdk.data.AuthToken;

/**
 * Keeps a session's token in the SDK's shared preferences; the plain constructor keeps the
 * current login's token.
 */
public class SharedPrefStorage {
    private static final String PREFS = "msdk_session";

    private final SharedPreferences prefs;
    private final String key;

    public SharedPrefStorage(Context context) {
        this(context, "token");
    }

    public SharedPrefStorage(Context context, String key) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.key = key;
    }

    public void putToken(AuthToken token) {
        // Gson writes every non-transient field, including ones with no getter, so they survive a
        // restart; apply writes to disk later, but the new value is readable at once.
        prefs.edit().putString(key, new Gson().toJson(token)).apply();
    }

    /**
     * Null when no token is stored.
     */
    public AuthToken getToken() {
        String json = prefs.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, AuthToken.class);
    }

    public void clearToken() {
        prefs.edit().remove(key).apply();
    }
}
