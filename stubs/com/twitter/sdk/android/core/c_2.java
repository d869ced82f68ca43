package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's Callback (not served).
 */
public abstract class c_2<T> {
    public abstract void success(j<T> result);

    public abstract void failure(t exception);
}
