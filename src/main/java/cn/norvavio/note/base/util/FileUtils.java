package cn.norvavio.note.base.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the app layer, over the note core's file helpers.
 */
public class FileUtils {

    public static void deleteFile(File file) {
        cn.norvavio.note.core.util.FileUtils.deleteFile(file);
    }

    public static void deleteRecursively(File file) {
        cn.norvavio.note.core.util.FileUtils.deleteRecursively(file);
    }

    /**
     * Copies source to target; false when it cannot be copied.
     */
    public static boolean copyFile(File source, File target) {
        try {
            cn.norvavio.note.core.util.FileUtils.copyFile(source, target);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the file lies in the app's cache directory (a temporary copy that may be deleted).
     */
    public static boolean isInCacheDir(File file, Context context) {
        try {
            String cacheDir = context.getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(cacheDir);
        } catch (IOException e) {
            return false;
        }
    }
}
