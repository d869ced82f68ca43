package com.linecorp.linesdk.c.a;

import android.content.Context;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.a_2;

import java.util.UUID;

/**
 * Stand-in for the LINE SDK's authentication API client (not served). The sign-in service behind
 * it is a plain stand-in that answers from its own state and makes no network call: a refresh
 * issues a new token with the old one's lifetime, a revoke answers 403 for an expired token, and
 * while the service is set unreachable every call fails by network error.
 */
public class c_2 {
    private static volatile boolean reachable = true;

    private final Uri baseUri;

    public c_2(Context context, Uri baseUri) {
        this.baseUri = baseUri;
    }

    public static void setReachable(boolean value) {
        reachable = value;
    }

    /** Refreshes the channel's token. */
    public a_2<LineAccessToken> a(String channelId, LineAccessToken token) {
        if (!reachable) {
            return a_2.networkError("cannot reach " + baseUri);
        }
        if (token == null) {
            return a_2.error(400, "no token to refresh");
        }
        return a_2.success(new LineAccessToken(UUID.randomUUID().toString(), token.getExpiresInMillis(),
                System.currentTimeMillis()));
    }

    /** Revokes the channel's token. */
    public a_2<Boolean> b(String channelId, LineAccessToken token) {
        if (!reachable) {
            return a_2.networkError("cannot reach " + baseUri);
        }
        if (token == null || token.isExpired()) {
            return a_2.error(403, "expired token");
        }
        return a_2.success(true);
    }
}
