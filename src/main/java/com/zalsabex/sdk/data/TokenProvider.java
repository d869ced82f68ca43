/*
 * Pairs each provider with a platform code, and looks a provider up from a code by scanning in
 * declaration order.
 */
package com.zalsabex.sdk.data;

/**
 * Who issued a login token, with the platform code that the server uses for it.
 */
public enum TokenProvider {
    GARENA_NATIVE_ANDROID(1),
    GARENA_WEB_ANDROID(1),
    FACEBOOK(3),
    GUEST(4),
    VK(5),
    LINE(6),
    GOOGLE(8),
    TWITTER(11),
    EMAIL(13),
    PLAY_GAMES(14);

    private final int platform;

    TokenProvider(int platform) {
        this.platform = platform;
    }

    /**
     * An unknown platform code gives null.
     */
    public static TokenProvider getTokenProviderFromPlatform(int platform) {
        // Two constants share code 1, so code 1 always gives the one declared first; 13 gives
        // EMAIL and 2 gives null.
        for (TokenProvider provider : values()) {
            if (provider.platform == platform) {
                return provider;
            }
        }
        return null;
    }
}
