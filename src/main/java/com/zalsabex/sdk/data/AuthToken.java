/*
 * Holds a login token and the data stored with it. authToken and mainPlatform are fixed at
 * construction and the rest may be set later. SharedPrefStorage writes all fields as JSON, so
 * refreshToken and lastInspectTime are kept even though nothing here reads them back.
 */
package com.zalsabex.sdk.data;

import java.io.Serializable;

/**
 * A login token with the provider and platform that issued it.
 */
public class AuthToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String authToken;
    private TokenProvider tokenProvider;
    /**
     * Read by GGLoginSession.getPlatform, which gives 0 instead when no token is stored.
     */
    private final int mainPlatform;
    private String openId;
    private String refreshToken;
    /**
     * 0 unless set; GGPlatform.getLastLoginSession treats 0 as never expiring and otherwise
     * compares it with Helper.getTimeNow, both in seconds.
     */
    private int expiryTimestamp;
    private int lastInspectTime;

    public AuthToken(String authToken, TokenProvider tokenProvider, int mainPlatform) {
        this.authToken = authToken;
        this.tokenProvider = tokenProvider;
        this.mainPlatform = mainPlatform;
    }

    public String getAuthToken() {
        return authToken;
    }

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public void setTokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public int getMainPlatform() {
        return mainPlatform;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Seconds since the epoch.
     */
    public int getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(int expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setLastInspectTime(int lastInspectTime) {
        this.lastInspectTime = lastInspectTime;
    }
}
