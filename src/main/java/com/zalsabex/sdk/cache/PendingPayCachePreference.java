/*
 * Records, per purchase token, the wall-clock milliseconds of its last pending commit in the file
 * "msdk_pending_pay_cache", and answers whether enough time has passed for another.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When each pending purchase was last committed, so that it is committed again at most every ten
 * minutes.
 */
public class PendingPayCachePreference {
    private static final long PENDING_COMMIT_INTERVAL_MILLIS = 10 * 60 * 1000L;

    private final SharedPreferences prefs;

    private PendingPayCachePreference(Context context) {
        prefs = context.getSharedPreferences("msdk_pending_pay_cache", Context.MODE_PRIVATE);
    }

    public static PendingPayCachePreference getInstance(Context context) {
        return new PendingPayCachePreference(context);
    }

    public void updatePendingCommitTime(Context context, String purchaseToken) {
        prefs.edit().putLong(purchaseToken, System.currentTimeMillis()).apply();
    }

    public boolean needCommitPending(Context context, String purchaseToken) {
        // A token never recorded reads 0, so the difference is the whole current time and the
        // answer is true. After a commit at time t, asking at t + 599999 ms gives false and at t +
        // 600000 ms gives true.
        long last = prefs.getLong(purchaseToken, 0);
        return System.currentTimeMillis() - last >= PENDING_COMMIT_INTERVAL_MILLIS;
    }
}
