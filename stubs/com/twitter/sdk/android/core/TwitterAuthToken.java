package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's auth token (not served): b is the token, c the secret.
 */
public class TwitterAuthToken {
    public final String b;
    public final String c;

    public TwitterAuthToken(String token, String secret) {
        this.b = token;
        this.c = secret;
    }
}
