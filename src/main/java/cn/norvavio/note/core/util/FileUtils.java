/*
 * Small file helpers: recursive and single deletion, a byte copy between files, and splitting of
 * path strings at separator characters given as character codes.
 */
package cn.norvavio.note.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Deletes children depth first and the directory last, since a non-empty directory cannot be
     * deleted; a missing path, or one that is neither file nor directory, is skipped.
     */
    public static void deleteRecursively(File f) {
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            deleteFile(f);
            return;
        }
        if (!f.isDirectory()) {
            return;
        }
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            deleteFile(f);
            return;
        }
        for (File file : files) {
            deleteRecursively(file);
        }
        deleteFile(f);
    }

    /**
     * Does nothing for null arguments, a missing source, or a destination whose absolute path
     * equals the source's ignoring case; otherwise the destination is overwritten in 8192-byte
     * chunks.
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (src == null || dest == null) {
            return;
        }
        if (!src.exists()) {
            return;
        }
        if (src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
            return;
        }
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            byte[] buf = new byte[8192];
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            while (true) {
                int readed = is.read(buf);
                if (readed == -1) {
                    break;
                }
                os.write(buf, 0, readed);
            }
        } catch (Throwable th) {
            if (os != null) {
                os.flush();
                os.close();
            }
            if (is != null) {
                is.close();
            }
            throw th;
        }
        os.flush();
        os.close();
        is.close();
    }

    /**
     * The results of renameTo and delete are ignored, so a failed rename or delete leaves the file
     * in place with no signal.
     */
    public static void deleteFile(File src) {
        // Moved to a unique name first, then deleted
        File newPath = new File(src.getAbsolutePath() + System.currentTimeMillis());
        src.renameTo(newPath);
        newPath.delete();
    }

    /**
     * Returns null when the separator is absent, otherwise the text before its last occurrence.
     */
    public static String getParentPath(String name) {
        int offset = name.lastIndexOf(47);
        if (offset == -1) {
            return null;
        }
        return name.substring(0, offset);
    }

    /**
     * Returns null when the separator is absent, otherwise the text after its last occurrence.
     */
    public static String getFileName(String name) {
        int offset = name.lastIndexOf(47);
        if (offset == -1) {
            return null;
        }
        return name.substring(offset + 1);
    }

    /**
     * Returns "" for null, for no separator, for one at index 0 or for one as the last character;
     * otherwise the suffix starting with the separator.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int offset = name.lastIndexOf(46);
        return (offset <= 0 || offset >= name.length() + (-1)) ? "" : name.substring(offset);
    }
}
