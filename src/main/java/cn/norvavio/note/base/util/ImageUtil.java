/*
 * Turns a picked image into a local file path and resizes images on disk. The two create methods
 * build a gallery pick intent and an image get-content intent. getPathFromIntent and
 * getPathFromUri take the returned Uri and, unless it is already a file Uri, copy its content
 * beside a temp file under the remote file's name. getImageBounds reads dimensions with EXIF
 * rotation applied. resizeImage decodes, optionally rescales and writes an image, synchronously or
 * on an AsyncTask, and falls back to copying the source file when anything fails.
 */
package cn.norvavio.note.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * 执行读取图片操作
     * 相册：Intent.action:android.intent.action.PICK，Uri：MediaStore.Images.Media. EXTERNAL_CONTENT_URI
     */
    public static Intent createPickImageIntent() {
        // Targets the external media-store image collection, so the picker offers gallery images.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return intent;
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent();
        // Any image MIME subtype is accepted, and any app answering GET_CONTENT may supply it.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    public static String getPathFromIntent(Context context, Intent intent) {
        // A null intent yields null; a null data Uri is handled by getPathFromUri, which also
        // returns null.
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        String uriPath = getPathFromUri(context, uri);
        return uriPath;
    }

    /**
     * 将URI转换成Pathname
     *
     * @param uri 远程的URI
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // file Uris are returned as their path with no copy; every other scheme goes through the
        // content resolver and a copy.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        // The DATA column is read only to learn the remote file name; the bytes themselves come
        // through openInputStream in copyUriToFile.
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver resolver = context.getContentResolver();
        // A null cursor ends the call with null and no copy is made.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }

        // An empty cursor or a missing data column leaves the remote path null.
        String remotePath = null;
        try {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(projection[0]);
                if (idx >= 0) {
                    remotePath = cursor.getString(idx);
                }
            }
        } finally {
            cursor.close();
        }
        // The returned path is the local copy, or null when copying fails.
        String filePath = copyUriToFile(context, uri, remotePath);
        return filePath;
    }

    private static String copyUriToFile(Context context, Uri uri, String remotePath) {
        String filePath = null;
        InputStream inputSteam = null;
        OutputStream outputStream = null;
        File tempAttachmentFile = null;
        try {
            // Copies into a temp file first, then renames it in the same directory to the remote
            // name, deleting any existing file of that name first; e.g. remote /sdcard/DCIM/a.png
            // ends as a.png next to the temp file.
            tempAttachmentFile = FileUtils.createTempFile(context);
            inputSteam = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(tempAttachmentFile);
            FileUtils.copyStream(inputSteam, outputStream);
            String name = getFileName(remotePath);
            File targerName = new File(tempAttachmentFile.getParentFile(), name);
            if (targerName.exists()) {
                targerName.delete();
            }

            tempAttachmentFile.renameTo(targerName);
            filePath = targerName.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a successful rename nothing remains at the temp path, so this delete only
            // removes a temp file that was left behind.
            if (tempAttachmentFile != null) {
                tempAttachmentFile.delete();
            }
            if (inputSteam != null) {
                try {
                    inputSteam.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return filePath;
    }

    /**
     * Keeps only the last path segment, e.g. /sdcard/DCIM/a.png gives a.png; a null or empty name,
     * or one with no segment, falls back to attachment.jpg.
     */
    private static String getFileName(String name) {
        String fileName = null;
        if (!TextUtils.isEmpty(name)) {
            File file = new File(name);
            fileName = file.getName();
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = "attachment.jpg";
        }
        return fileName;
    }

    /**
     * Only IOException is mapped to ORIENTATION_UNDEFINED here; a file without the tag yields the
     * same value through the default.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            return orientation;
        } catch (IOException e) {
            // do nothing
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    public static Rect getImageBounds(String filepath) {
        // inJustDecodeBounds reads only the header sizes without allocating pixels; if decoding
        // fails BitmapFactory leaves them at -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int orientation = getExifOrientation(filepath);
        // The four EXIF orientations that turn the image a quarter turn swap width and height, so
        // a 4000x3000 file tagged ROTATE_90 gives Rect(0, 0, 3000, 4000).
        return (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE) ?
                new Rect(0, 0, options.outHeight, options.outWidth) :
                new Rect(0, 0, options.outWidth, options.outHeight);

    }

    /**
     * 按照给定的Rect对Bitmap进行放大或缩小，创建新的文件并返回
     *
     * @param imgPath   需要缩放的图片
     * @param targetDir 生成的文件路径
     * @param size      尺寸大小
     */
    public static File resizeImage(String imgPath, String targetDir, Rect size, boolean bAsync, boolean bKeepAspect,
                                   boolean isPng, boolean bExact) {
        // A null or empty path, or a source that does not exist, returns null before anything is
        // written.
        if (imgPath == null || imgPath.length() == 0) {
            return null;
        }
        File file = new File(imgPath);
        if (!file.exists()) {
            return null;
        }

        // targetDir is used as the output file itself, not as a directory the file goes into.
        File targetDirFile = new File(targetDir);
        try {
            Bitmap bmp = BitmapLoader.decodeFile(imgPath, size.width(), size.height(), Bitmap.Config.ARGB_8888,
                    bExact);
            // When bKeepAspect is true the decoded bitmap is stretched to exactly size.width() by
            // size.height(), unfiltered, whatever its decoded proportions.
            if (bKeepAspect) {
                bmp = Bitmap.createScaledBitmap(bmp, size.width(), size.height(), false);
            }

            saveBitmap(bmp, imgPath, targetDirFile, bAsync, isPng);
        } catch (Throwable e) {
            e.printStackTrace();
            // 尝试将文件copy一下，保留文件
            try {
                FileUtils.copyFile(file, targetDirFile);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }

        // In async mode this returns before the bitmap is written, so the file may be absent or
        // incomplete when the caller reads it.
        return targetDirFile;
    }

    private static void saveBitmap(Bitmap bmp, String srcPath, File targetFile, boolean async, boolean usePng) {
        // The async branch hands the write to an AsyncTask and returns at once; otherwise the
        // write happens on the calling thread.
        if (async) {
            SaveBitmapTask task = new SaveBitmapTask(bmp, srcPath, targetFile, usePng);
            task.execute();
        } else {
            writeBitmap(bmp, srcPath, targetFile, usePng);
        }

    }

    private static void writeBitmap(Bitmap bmp, String srcPath, File targetFile, boolean usePng) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            // Quality 100 is passed for both formats; PNG is lossless and ignores it. If opening
            // or compressing throws, the original file is copied to the target instead.
            bmp.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            try {
                FileUtils.copyFile(new File(srcPath), targetFile);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries the arguments of one save to a background thread; its Integer result is always 0.
     */
    private static class SaveBitmapTask extends AsyncTask<Void, Void, Integer> {
        private Bitmap bitmap;
        private String path;
        private File file;
        private final boolean usePng;

        SaveBitmapTask(Bitmap bitmap, String path, File file, boolean usePng) {
            this.bitmap = bitmap;
            this.path = path;
            this.file = file;
            this.usePng = usePng;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            writeBitmap(bitmap, path, file, usePng);
            return 0;
        }
    }
}
