package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterCore (not served): g() is the instance, h() its session
 * manager, whose d() is the active session.
 */
public class s {
    private static final s instance = new s();
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Never throws for lack of initialization, unlike TwitterCore.getInstance().
     */
    public static s g() {
        return instance;
    }

    public SessionManager h() {
        return sessionManager;
    }

    public static class SessionManager {
        private volatile v activeSession;

        public v d() {
            return activeSession;
        }

        public void setActiveSession(v session) {
            activeSession = session;
        }
    }
}
