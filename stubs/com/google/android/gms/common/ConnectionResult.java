package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result (play-services-base).
 */
public final class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Prints the number here; Play services prints the code's name and resolution.
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
