/*
 * File helpers for app code. copyStream moves bytes through an 8 KB buffer, and the delete and
 * copy calls go to core.util.FileUtils, with copyFile turning its IOException into false.
 * Temporary files are created in, and checked against, the context's cache folder.
 */
package cn.norvavio.note.base.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file copies and the app's temporary files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // -1 at end of stream ends the loop; the flush pushes buffered bytes through before the
        // caller closes out.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    public static void deleteFile(File file) {
        cn.norvavio.note.core.util.FileUtils.deleteFile(file);
    }

    public static void deleteRecursively(File file) {
        cn.norvavio.note.core.util.FileUtils.deleteRecursively(file);
    }

    /**
     * Returns false when the copy failed.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            cn.norvavio.note.core.util.FileUtils.copyFile(src, dest);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A new empty file in the app's cache folder.
     */
    public static File createTempFile(Context context) throws IOException {
        // The null suffix makes the name end in .tmp, after the tmp_ prefix and a random part.
        return File.createTempFile("tmp_", null, context.getCacheDir());
    }

    /**
     * True when the file lies inside the app's cache folder.
     */
    public static boolean isInCacheDir(File file, Context context) {
        try {
            // Canonical paths resolve .. and symbolic links before the prefix test, and the
            // trailing separator keeps a sibling folder such as cache2 from matching. Any
            // IOException counts as outside.
            String cache = context.getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(cache);
        } catch (IOException e) {
            return false;
        }
    }
}
