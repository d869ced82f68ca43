/*
 * Ties a bolts CancellationTokenSource to one activity through ActivityUtil.doOnDestroy, so the
 * token it hands out is cancelled when that activity is destroyed. The monitor keeps a reference
 * to the activity until it is destroyed or tryRelease is called.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

/**
 * A cancellation token that is cancelled when the activity is destroyed.
 */
public final class ActivityCancellationTokenSource {
    private final CancellationTokenSource source = new CancellationTokenSource();
    private final ActivityUtil.ActivityLifecycleMonitor monitor;

    private ActivityCancellationTokenSource(Activity activity) {
        monitor = ActivityUtil.doOnDestroy(activity, source::cancel);
    }

    public static ActivityCancellationTokenSource of(Activity activity) {
        return new ActivityCancellationTokenSource(activity);
    }

    public CancellationToken getToken() {
        return source.getToken();
    }

    /**
     * Stops following the activity.
     */
    public void tryRelease() {
        // After this, destroying the activity no longer cancels the token; a token already
        // cancelled stays cancelled.
        monitor.tryRelease();
    }
}
