/*
 * Holds two static helpers: a bolts timeout task and a copy from Bundle to Map.
 */
package com.ixtefen.pay.android.helper;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import bolts.CancellationTokenSource;
import bolts.Task;

public final class Utils {
    private Utils() {
    }

    /**
     * Faults with TimeoutException after the time, or ends cancelled once cts is cancelled.
     */
    public static Task newTimeoutTask(int time, TimeUnit unit, CancellationTokenSource cts) {
        // Task.delay ends cancelled when the token is cancelled first. The continuation passes
        // that on, and turns a finished delay into a TimeoutException fault.
        return Task.delay(unit.toMillis(time), cts.getToken()).continueWithTask(task ->
                task.isCancelled() ? Task.cancelled() : Task.forError(new TimeoutException()));
    }

    /**
     * A null bundle gives an empty map; the values are the bundle's own objects, not copies.
     */
    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
