/*
 * Turns a file path into a Uri. Below Android N it is a plain file Uri. From N on it comes from
 * FileProvider under the fixed authority, and the result is null if that lookup throws. getUri
 * follows the same split, using the application instance as the context.
 */
package cn.norvavio.note.base;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtils {

    public static Uri getUriForPath(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(new File(path));
        } else {
            try {
                return FileProvider.getUriForFile(context, "cn.norvavio.note.fileprovider", new File(path));
            } catch (Exception e) {
            }
        }

        return null;
    }


    public static Uri getUri(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return getUriForPath(AppBase.getInstance(),file.getAbsolutePath());
        }
    }
}
