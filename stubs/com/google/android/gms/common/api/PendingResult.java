package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' pending result (play-services-base): already done.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Runs the callback before returning; Play services post it to the looper.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
