/*
 * Manages a ".share" cache folder where a long image is built from slices. addSlice writes each
 * bitmap as a numbered JPEG under share/data, mergeCachedImages later draws them from top to
 * bottom onto a given bitmap, saves the result as a PNG screenshot and deletes the slices. The
 * root is the external cache when storage is mounted, otherwise the internal cache, and clear
 * removes all of it.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;

import cn.norvavio.note.base.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareCache {

    private int totalHeight;
    private Context context;

    public ShareCache(Context context) {
        this.context = context;
    }

    /**
     * Returns the slice folder, creating it when missing; a plain file sitting at that path is
     * deleted first so a directory can take its place.
     */
    private File getDataDir() throws DirCreateFailException, IOException {
        File file = new File(getShareDir(), "data");
        if (file.exists() && file.isFile()) FileUtils.deleteFile(file);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new DirCreateFailException();
            }
        }

        return file;
    }

    public class DirCreateFailException extends Exception {
        public DirCreateFailException() {
            super("DirCreateFailException");
        }
    }

    /**
     * The folder is not created here; getShareDir and newScreenshotFile create it when needed.
     */
    private File getCacheRoot() {
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalCacheDir();
        } else {
            file = context.getCacheDir();
        }

        return new File(file, ".share");
    }

    /**
     * Same repair-and-create step as getDataDir, one level up, failing with a plain IOException.
     */
    private File getShareDir() throws IOException {
        File file = getCacheRoot();
        if (file.exists() && file.isFile()) FileUtils.deleteFile(file);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new IOException();
            }
        }

        return file;
    }

    /**
     * The data folder must hold only img0 to imgN-1 from addSlice, since names are rebuilt from
     * the file count. The initializer bitmap is drawn on, saved, and recycled by savePng, so the
     * caller must not use it afterwards.
     */
    public File mergeCachedImages(int width, Bitmap initializer) throws DirCreateFailException, IOException {
        File dataDir = getDataDir();
        File[] files = dataDir.listFiles();
        if (files == null) {
            return null;
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        // Each slice is decoded at half width and height; two 800-pixel slices land at top 0 and
        // 400 and fill 800 rows.
        op.inSampleSize = 2;

        Bitmap bitmap = initializer;
        Canvas canvas = new Canvas(bitmap);
        int top = 0;
        // Slices are stacked in imgN numbering order, which matches the order they were
        // added.
        for (int i=0; i < files.length; i++) {
            // Slice i is drawn directly below slice i-1, and top grows by each decoded height.
            Bitmap item = BitmapFactory.decodeFile(new File(dataDir, "img" + i + ".JPEG").getAbsolutePath(), op);
            canvas.drawBitmap(item, 0, top, null);
            top += item.getHeight();
        }

        // Writes to the fixed screenshot.png name, so it replaces any earlier merged image.
        File finalFile = newScreenshotFile(true);
        savePng(bitmap, finalFile);

        // Slices are deleted only after the PNG is written, so a failed save leaves them in place.
        FileUtils.deleteRecursively(dataDir);
        return finalFile;
    }

    /**
     * Returns a new empty file at a fixed name under the cache root, deleting any older file
     * there; a failure to create it is only logged, and the File is returned anyway.
     */
    public File newScreenshotFile(boolean isPng) {
        File screenshot = new File(getCacheRoot(), "screenshot." + (isPng ? "png" : "jpeg"));
        if (screenshot.exists() && screenshot.isFile()) FileUtils.deleteFile(screenshot);
        if (!screenshot.exists()) {
            try {
                if (screenshot.getParentFile().exists() && screenshot.getParentFile().isFile()) FileUtils.deleteRecursively(screenshot.getParentFile());
                if (!screenshot.getParentFile().exists()) screenshot.getParentFile().mkdirs();
                screenshot.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return screenshot;
    }

    /**
     * Deletes the whole cache root, including slices and any screenshot.
     */
    public void clear() {
        FileUtils.deleteRecursively(getCacheRoot());
    }

    /**
     * The slice number is the current file count: an empty folder gives img0.JPEG and three
     * existing slices give img3.JPEG. The bitmap is recycled, so callers must not reuse it.
     */
    public void addSlice(Bitmap bitmap) throws DirCreateFailException, IOException {
        totalHeight += bitmap.getHeight();
        File dataDir = getDataDir();
        File[] files = dataDir.listFiles();
        String fileName = files == null ? ("img" + 0 + ".JPEG") : ("img" + files.length + ".JPEG");
        File file = new File(dataDir, fileName);
        saveJpeg(bitmap, file);

        bitmap.recycle();
    }

    /**
     * Writes at quality 100, closes the stream, and recycles the bitmap; the return value is
     * compress's success flag.
     */
    public boolean saveJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        bitmap.recycle();

        return ret;
    }

    public void savePng(Bitmap bitmap, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        bitmap.recycle();
    }
}
