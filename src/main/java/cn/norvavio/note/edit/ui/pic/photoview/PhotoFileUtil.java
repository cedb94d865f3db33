/*
 * Saves a copy of a picture into an image folder on external storage and tells the user how it
 * went. saveImage builds the target path under getImageDir and makes sure both folders exist
 * through createImageDir, which calls createAppDir. If that works it starts SaveImageTask; if not
 * it shows a failure toast. The task copies the file on a background thread, then on the main
 * thread shows a success toast and asks the media scanner to index the file. On failure it picks a
 * space-not-enough or a generic message.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import cn.norvavio.note.R;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.FileUtils;
import cn.norvavio.note.base.util.StorageUtil;
import cn.norvavio.note.base.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoFileUtil {
    /**
     * Both folder constants are paths relative to the external storage root. The image folder sits
     * inside the root folder.
     */
    private final static String FILE_ROOT_DIR = "WPSNote";
    private final static String DIR_IMAGE = FILE_ROOT_DIR + "/WPSNote_Images";

    public static void saveImage(Context context, File source, String name) {
        // The name is appended as given, and the target is built before the folder check runs.
        File dest = new File(getImageDir(), name);
        if (PhotoFileUtil.createImageDir()) {
            new SaveImageTask(context, source, dest).execute();
        } else {
            ToastUtil.showToast(context.getText(R.string.note_pic_save_fail).toString());
        }
    }

    public static void scanMedia(Context context, String filepath) {
        // API 19 and up use MediaScannerConnection with a fixed list of image MIME types and a
        // callback that does nothing. Older versions broadcast ACTION_MEDIA_SCANNER_SCAN_FILE with
        // a file Uri instead.
        if (Build.VERSION.SDK_INT >= 19) {
            MediaScannerConnection.scanFile(context, new String[]{filepath},
                    new String[]{"image/jpeg", "image/jpg", "image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });
        } else {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File imageFile = new File(filepath);
            Uri uri = Uri.fromFile(imageFile);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
        }
    }

    public static boolean createAppDir() {
        // When isStorageReady is true, the root folder already exists and the method returns true
        // straight away. Otherwise it returns true if the folder exists, or else the result of
        // creating it.
        if (!isStorageReady()) {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            File packageDir = new File(sdCardRoot + "/" + FILE_ROOT_DIR);
            if (packageDir.exists()) {
                return true;
            } else {
                return packageDir.mkdir();
            }
        }
        return true;
    }

    public static boolean createImageDir() {
        // Uses mkdir, which creates one level only, so the root folder from createAppDir has to
        // exist first.
        if (createAppDir()) {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            File dir = new File(sdCardRoot + "/" + DIR_IMAGE);
            if (dir.exists()) {
                return true;
            } else {
                return dir.mkdir();
            }
        }
        // Logged only when the root folder step fails. A failed mkdir of the image folder returns
        // false without a log line.
        LogUtil2.error("PhotoFileUtil", "create wpsnote dir failed");
        return false;
    }

    public static String getImageDir() {
        return Environment.getExternalStorageDirectory() + "/" + DIR_IMAGE;
    }

    public static boolean isStorageReady() {
        String status = Environment.getExternalStorageState();
        // Ready means the storage is MEDIA_MOUNTED and the root folder exists. Mounted storage
        // without the folder reports false.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            File packageDir = new File(sdCardRoot + "/" + FILE_ROOT_DIR);
            if (packageDir.exists()) {
                return true;
            }
        }
        return false;
    }

    private static class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        private File source;
        private File target;
        /**
         * Held weakly so a running copy does not keep the context alive.
         */
        private WeakReference<Context> contextRef;

        public SaveImageTask(Context c, File s, File t){
            source = s;
            target = t;
            contextRef = new WeakReference<Context>(c);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, and its result becomes the success flag.
            return FileUtils.copyFile(source, target);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // If the context has been collected, there is no toast and no media scan.
            if (contextRef.get() == null) {
                return;
            }
            if (success) {
                ToastUtil.showToast(contextRef.get().getText(R.string.note_pic_save_secuess).toString());
                scanMedia(contextRef.get(), target.getAbsolutePath());
            } else {
                try {
                    // A result of -1 skips the space comparison. Example: 500 bytes free for a
                    // 2000-byte source gives the space-not-enough message, while 5000 bytes free
                    // gives the generic failure message.
                    long availableSize = StorageUtil.getAvailableBytes(PhotoFileUtil.getImageDir());
                    Log.e("PhotoFileUtil", availableSize + " " + source.length());
                    String message;
                    if (-1L != availableSize && availableSize < source.length()) {
                        Statistics.recordEvent("public_storage_full");
                        message = contextRef.get().getText(R.string.note_pic_save_space_not_enough).toString();
                    } else {
                        Statistics.recordEvent("edit_view_picture_saved_fail");
                        message = contextRef.get().getText(R.string.note_pic_save_fail).toString();
                    }
                    ToastUtil.showToast(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
