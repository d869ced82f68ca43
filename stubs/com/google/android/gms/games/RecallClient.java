package com.google.android.gms.games;

import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play Games recall client (not served): the recall session of a signed-in
 * player is "recall-<player>".
 */
public class RecallClient {
    RecallClient() {
    }

    public Task<RecallAccess> requestRecallAccess() {
        if (!PlayGames.isSignedIn()) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult(new RecallAccess("recall-" + PlayGames.getPlayer()));
    }
}
