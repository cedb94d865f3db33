/*
 * Resolves the app's cache and theme directories and makes sure each one exists as a directory
 * before returning it. Every getter follows the same steps: build the path, delete a plain file
 * sitting on that path, then create the directory chain. The network-log and image directories are
 * nested under the external and internal cache roots that the other two helpers return.
 */
package cn.norvavio.note.common;

import android.content.Context;
import android.os.Environment;

import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;

public class CacheDirs {
    public static File ensureExternalCacheDir(Context context) {
        File file = context.getExternalCacheDir();
        if (file == null) {
            // When the system reports no external cache directory, the usual per-package cache
            // path under external storage is built by hand instead.
            String cachePath = "/Android/data/" + context.getPackageName() + "/cache";
            file = new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
        }
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getThemeDir(Context cxt, String language, String appId) {
        File root = new File(FileUtils.getFilesRoot(cxt), "theme");
        // The path is theme/<language>/<appId> under the files root, with the language first
        // passed through defaultIfEmpty.
        File dir = new File(root, FileUtils.defaultIfEmpty(language) + File.separator + appId);
        if (dir.exists() && dir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(dir);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getNetworkLogDir(Context context) {
        File dir = ensureExternalCacheDir(context);
        File file = new File(dir, "networkLog");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getPicassoCacheDir(Context context) {
        File dir = getInternalCacheDir(context);
        File file = new File(dir, "image/picasso");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getInternalCacheDir(Context context) {
        File dir = context.getCacheDir();
        if (dir.exists() && dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
