/*
 * Holds the four values of a recalled token, fixed at construction. It is Serializable, so it can
 * be passed through a Bundle or an Intent extra.
 */
package com.zalsabex.sdk.networking.model;

import java.io.Serializable;

/**
 * A login token brought back by Play Games recall.
 */
public class RecallToken implements Serializable {
    /**
     * Every field is final, so a token never changes after RecallTokenResponse.parse builds it.
     */
    private final String accessToken;
    private final int platform;
    private final String openId;
    private final long expiryTime;

    public RecallToken(String accessToken, int platform, String openId, long expiryTime) {
        this.accessToken = accessToken;
        this.platform = platform;
        this.openId = openId;
        this.expiryTime = expiryTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getPlatform() {
        return platform;
    }

    public String getOpenId() {
        return openId;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
