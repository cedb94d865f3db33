/*
 * Hex digests: MD5 and SHA-1 of a string's UTF-8 bytes, and MD5 of a byte array. Each returns null
 * if the encoding or algorithm is unavailable.
 */
package app.util2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String md5(String str) {
        try {
            return md5Hex(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns signed bytes into 0 to 255, so -1 becomes 255 and prints as ff.
            int val = (bytes[i] & 0xff);
            // Pads single hex digits, so 10 prints as 0a and every byte gives exactly two
            // lowercase characters.
            if (val < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    public static String sha1(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(str.getBytes("utf-8"));
            return toHex(md.digest());
        } catch (UnsupportedEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
