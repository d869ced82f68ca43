package com.google.android.gms.games.recall;

/**
 * Stand-in for the Play Games recall access (not served).
 */
public class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
