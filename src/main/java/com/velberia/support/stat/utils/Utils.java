/*
 * Stateless helpers for null-safe emptiness checks, random ids and strings, Base64, and the stored
 * consent flag that PreUtils holds.
 */
package com.velberia.support.stat.utils;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Small helpers of the SDK.
 */
public class Utils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One shared SecureRandom serves every randomString call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static String uuid() {
        // 32 hex characters, because the four dashes of the standard form are removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Each character is drawn uniformly from the 62 in CHARS; a length of 0 gives "" and a
     * negative length makes the StringBuilder throw.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Base64 without line breaks; null for null.
     */
    public static String base64Encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * "1" when the user has allowed collection (StatAgent.accept), else "0".
     */
    public static String getAuthorizationStatus() {
        // Before the SDK has a context, PreUtils returns the default, so the result is "0".
        return PreUtils.getBoolean("allow_collect", false) ? "1" : "0";
    }
}
