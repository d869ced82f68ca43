package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's Result (not served): a is the data.
 */
public class j<T> {
    public final T a;

    public j(T data) {
        this.a = data;
    }
}
