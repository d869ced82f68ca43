package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's credential (not served): a verified access token.
 */
public class LineCredential {
    private final LineAccessToken accessToken;

    /**
     * Unlike the SDK's credential, no scopes are kept.
     */
    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
