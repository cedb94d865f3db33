/*
 * Holds the SDK's fixed values in a class that is never instantiated.
 */
package com.velberia.support.stat.config;

/**
 * Fixed values of the SDK.
 */
public class Constants {
    /** Key the event data are AES-encrypted with before they are sent; 16 bytes (AES-128). */
    public static final byte[] AES_KEY = "stat-dynamic-key".getBytes();

    /**
     * Only static values live here, so no instances are made.
     */
    private Constants() {
    }
}
