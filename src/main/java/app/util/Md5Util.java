/*
 * Computes the MD5 of a file and renders byte arrays as lowercase hex.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * Streams the file in 8 KB chunks into the digest, so the whole file is never held in memory,
     * and returns 32 hex characters. I/O errors propagate, and a missing MD5 algorithm becomes a
     * RuntimeException.
     */
    public static String fileMd5(File file) throws IOException {
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String toHex(byte[] bytes) {
        final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexCh = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // The byte is sign-extended before the shift, so the mask keeps only the high nibble:
            // for 0xAB (-85), (b >>> 4) & 0xF is 0xA and b & 0xF is 0xB, giving "ab".
            hexCh[i * 2] = hexDigits[(b >>> 4) & 0xF];
            hexCh[i * 2 + 1] = hexDigits[b & 0xF];
        }
        return new String(hexCh);
    }
}
