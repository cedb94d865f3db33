/*
 * Small helpers that read a whole file as text and test a string for null or empty.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
    public static String readFile(File file) {
        StringBuffer buf = new StringBuffer();
        FileInputStream in = null;
        try {

            in = new FileInputStream(file);

            // Sizes the buffer from available() and fills it with a single read call; the bytes
            // are decoded with the platform default charset.
            int len = in.available();
            byte[] buffer = new byte[len];
            in.read(buffer);

            buf.append(new String(buffer, 0, len));
        } catch (IOException e) {
            // A missing or unreadable file is only printed, and an empty string is returned.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buf.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        if (s == null || s.isEmpty())
            return true;
        return false;
    }


}
