package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterSession (not served); a() is its auth token.
 */
public class v {
    private final TwitterAuthToken authToken;

    public v(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken a() {
        return authToken;
    }
}
