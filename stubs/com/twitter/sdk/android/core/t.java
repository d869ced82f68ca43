package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterException (not served).
 */
public class t extends RuntimeException {
    public t(String message) {
        super(message);
    }
}
