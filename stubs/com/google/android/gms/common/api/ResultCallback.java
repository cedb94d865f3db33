package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' result callback (play-services-base).
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
