package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play Games sign-in client (not served). A server auth code names the player
 * and the client id it was issued for: "pgs-auth:<player>:<clientId>".
 */
public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(PlayGames.isSignedIn()));
    }

    public Task<AuthenticationResult> signIn() {
        if (PlayGames.getPlayer() == null) {
            return Task.forException(new IllegalStateException("No Play Games account"));
        }
        PlayGames.setSignedIn(true);
        return Task.forResult(new AuthenticationResult(true));
    }

    /**
     * forceRefreshToken is ignored; the library's code is opaque and must be exchanged with
     * Google, not parsed.
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGames.isSignedIn()) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult("pgs-auth:" + PlayGames.getPlayer() + ":" + serverClientId);
    }
}
