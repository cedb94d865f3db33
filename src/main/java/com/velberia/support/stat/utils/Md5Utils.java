/*
 * Hashes text with MD5 over its UTF-8 bytes and renders the digest as lower-case hex; null input
 * and a missing algorithm both give "".
 */
package com.velberia.support.stat.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class Md5Utils {

    private Md5Utils() {
    }

    /**
     * The 32-character lower-case hex MD5 of the text (UTF-8); empty for null.
     */
    public static String getMsg32(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 16 digest bytes always give exactly 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
