/*
 * Wraps MD5 hashing so callers get null instead of a checked exception: fileMd5 delegates to
 * Md5Util.fileMd5, and stringMd5 hashes the UTF-8 bytes of the text and hex-encodes them with
 * Md5Util.toHex.
 */
package cn.norvavio.note.base.util;

import app.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file without a checked exception: null when the file cannot be read.
 */
public class Md5Utils2 {

    public static String fileMd5(File file) {
        try {
            return Md5Util.fileMd5(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static String stringMd5(String text) {
        try {
            // text must not be null, or getBytes throws a NullPointerException.
            return Md5Util.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
