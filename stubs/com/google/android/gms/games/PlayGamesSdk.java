package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for the Play Games SDK entry (not served); there is nothing to initialise.
 */
public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Does nothing; the library's call sets up the SDK and must come first.
     */
    public static void initialize(Context context) {
    }
}
