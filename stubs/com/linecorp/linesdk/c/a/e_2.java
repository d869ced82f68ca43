package com.linecorp.linesdk.c.a;

import android.content.Context;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.a_2;

/**
 * Stand-in for the LINE SDK's talk API client (not served). The service behind it answers from
 * the token it is given and makes no network call: a profile and a credential for a valid token,
 * 403 for an expired or missing one.
 */
public class e_2 {
    /**
     * Context and base URI are ignored, whereas the SDK's client builds its HTTP requests from
     * them.
     */
    public e_2(Context context, Uri baseUri) {
    }

    /** The profile of the token's user. */
    public a_2<LineProfile> a(LineAccessToken token) {
        if (token == null || token.isExpired()) {
            return a_2.error(403, "expired token");
        }
        return a_2.success(new LineProfile("U" + Integer.toHexString(token.getTokenString().hashCode()), "LINE user"));
    }

    /** Verifies the token. */
    public a_2<LineCredential> b(LineAccessToken token) {
        if (token == null || token.isExpired()) {
            return a_2.error(403, "expired token");
        }
        return a_2.success(new LineCredential(token));
    }
}
