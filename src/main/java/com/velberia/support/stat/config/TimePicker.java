/*
 * Keeps the offset between the local clock and server time so events can carry a corrected time.
 * The fields are volatile so a value written on one thread is seen by readers on others.
 */
package com.velberia.support.stat.config;

import com.velberia.support.stat.logic.model.DateX;

/**
 * Local time and the offset to server (NTP) time found by TimeRegulater.
 */
public class TimePicker {
    /** True once the local clock is trusted or corrected. */
    public static volatile boolean timeVerified;
    /** Local time minus NTP time, in ms. */
    public static volatile long timeOffset;
    public static volatile long systemStartupTime;

    private TimePicker() {
    }

    public static long getLocalTime() {
        return System.currentTimeMillis();
    }

    public static long getRegulateTime() {
        // Subtracting the offset turns local time into server time: local 10,000 with an offset of
        // 2,000 gives 8,000.
        return System.currentTimeMillis() - timeOffset;
    }

    /**
     * Local time, and the server time when it is known (0 otherwise).
     */
    public static DateX getDateX() {
        DateX dateX = new DateX();
        dateX.localTime = getLocalTime();
        // Before the offset is verified, the server time is 0 rather than an uncorrected guess, so
        // readers can tell the two cases apart.
        dateX.serverTime = timeVerified ? getRegulateTime() : 0;
        return dateX;
    }
}
