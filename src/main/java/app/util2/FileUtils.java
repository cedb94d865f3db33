/*
 * File helpers: a streamed SHA-1 of a file's contents, reading a whole file as UTF-8 text, and
 * closing a stream while ignoring errors. The first two signal failure by returning null or an
 * empty string rather than throwing.
 */
package app.util2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    public static String sha1File(File file) {
        FileInputStream fis = null;
        try {
            byte[] buffer = new byte[4 * 1024];
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            fis = new FileInputStream(file);
            int count = -1;
            // Reads 4 KiB at a time, so memory use stays fixed for large files. read returns -1
            // only at end of stream.
            while ((count = fis.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }

            return HashUtils.toHex(md.digest());
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } finally {
            FileUtils.closeQuietly(fis);
        }
        // Reached only when reading fails or SHA-1 is unavailable.
        return null;
    }

    public static String readText(String file) {
        String result = "";
        if (file == null) {
            return result;
        }
        FileInputStream fis = null;
        InputStreamReader reader = null;
        try {
            fis = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4 * 1024];
            reader = new InputStreamReader(fis, "utf-8");
            int count = 0;
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, count);
            }
            // Assigned only after the whole file is read, so a failed read yields an empty string,
            // not partial text.
            result = sb.toString();
        } catch (IOException e) {
        } finally {
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(reader);
        }

        return result;
    }

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
