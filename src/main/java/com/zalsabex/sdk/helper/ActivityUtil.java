/*
 * Runs an action once when a given activity is destroyed, by registering a lifecycle callback on
 * the application and unregistering it after the action runs or on release.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    /**
     * Runs the action once when the activity is destroyed, unless released before.
     */
    public static ActivityLifecycleMonitor doOnDestroy(Activity activity, Runnable action) {
        ActivityLifecycleMonitor monitor = new ActivityLifecycleMonitor(activity, action);
        // Registered on the application, so it hears every activity's destruction and has to
        // filter by identity below.
        activity.getApplication().registerActivityLifecycleCallbacks(monitor);
        return monitor;
    }

    public static final class ActivityLifecycleMonitor extends SimpleActivityLifecycleCallback {
        private final Activity activity;
        private Runnable action;

        ActivityLifecycleMonitor(Activity activity, Runnable action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            super.onActivityDestroyed(destroyed);
            // Compares by reference, so another instance of the same activity class does not
            // trigger it; the null check skips any call after release.
            if (destroyed == activity && action != null) {
                action.run();
                // Releasing clears the action and unregisters, so the action runs at most once.
                tryRelease();
            }
        }

        public void tryRelease() {
            action = null;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
