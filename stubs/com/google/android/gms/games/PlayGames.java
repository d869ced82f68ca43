package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for the Play Games services (not served), a plain sign-in service: the device's Play
 * Games account is the player set with setPlayer (none by default), a sign-in succeeds only with
 * one, and it stays signed in for the process.
 */
public final class PlayGames {
    private static String player;
    private static boolean signedIn;

    private PlayGames() {
    }

    /** The device's Play Games account; null for none. */
    public static void setPlayer(String playerId) {
        player = playerId;
        signedIn = false;
    }

    static String getPlayer() {
        return player;
    }

    static boolean isSignedIn() {
        return signedIn;
    }

    static void setSignedIn(boolean value) {
        signedIn = value;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static RecallClient getRecallClient(Activity activity) {
        return new RecallClient();
    }
}
