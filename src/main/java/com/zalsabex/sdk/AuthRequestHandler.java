/*
 * Serves as the base for login handlers that start an auth request for an AuthClient and turn a
 * numeric platform code into a TokenProvider. Subclasses must implement startAuth.
 * onActivityResult returns false and cancel does nothing unless a subclass overrides them.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.zalsabex.sdk.data.TokenProvider;

import java.io.Serializable;

public abstract class AuthRequestHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    protected AuthClient client;

    /**
     * Returned by getTokenProviderFromPlatform for any code without a case. It stays null unless a
     * subclass assigns it.
     */
    protected TokenProvider defaultProvider = null;
    /**
     * Only consulted for platform code 1, where it picks the native rather than the web Android
     * provider.
     */
    protected boolean isNative = true; // default as true

    protected AuthRequestHandler(AuthClient client) {
        this.client = client;
    }

    abstract boolean startAuth(AuthClient.AuthClientRequest request);

    boolean onActivityResult(int requestCode, int resultCode, Intent data,
            AuthClient.AuthClientRequest request) {
        return false;
    }

    void cancel() {
    }

    /**
     * Maps a platform code to a provider, for example 5 to VK, 13 to EMAIL, and 1 to the native or
     * web provider depending on isNative. A code such as 99 hits no case and returns
     * defaultProvider.
     */
    protected TokenProvider getTokenProviderFromPlatform(int platform) {
        TokenProvider p = defaultProvider;
        switch (platform) {
            case 8:
                p = TokenProvider.GOOGLE;
                break;
            case 5:
                p = TokenProvider.VK;
                break;
            case 11:
                p = TokenProvider.TWITTER;
                break;
            case 3:
                p = TokenProvider.FACEBOOK;
                break;
            case 6:
                p = TokenProvider.LINE;
                break;
            case 4:
                p = TokenProvider.GUEST;
                break;
            case 14:
                p = TokenProvider.PLAY_GAMES;
                break;
            case 13:
                p = TokenProvider.EMAIL;
                break;
            case 1:
                p = isNative ? TokenProvider.GARENA_NATIVE_ANDROID
                        : TokenProvider.GARENA_WEB_ANDROID;
                break;
        }
        return p;
    }
}
