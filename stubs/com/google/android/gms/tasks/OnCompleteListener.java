package com.google.android.gms.tasks;

/**
 * Stand-in for the GMS task listener (Play services are not served).
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
