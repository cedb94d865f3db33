/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by file path, with the budget counted
 * in bytes. cacheBitmap decodes a file as RGB_565 and stores it when the key is absent, while
 * getBitmap only reads the cache, so ImageLoader calls cacheBitmap and then getBitmap. Each cache
 * access holds the cache's lock, but a lookup and the later put are separate locked steps.
 */
package cn.norvavio.note.edit.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.norvavio.note.base.util.BitmapLoader;

public class BitmapCache
{

    private static BitmapCache instance;
    private LruCache<String, Bitmap> memoryCache;

    private BitmapCache() {
        // The budget is one sixth of the maximum heap, so a 192 MB heap gives 32 MB, and sizeOf
        // makes each entry count its getByteCount.
        int maxSize = (int) Runtime.getRuntime().maxMemory() / 6;
        this.memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static void clearAll() {
        if (instance != null) {
            instance.clearCache();
        }
    }

    /**
     * Created lazily on the first call, without locking.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            BitmapCache cache = new BitmapCache();
            instance = cache;
        }
        return instance;
    }

    public void clearCache() {
        synchronized (this.memoryCache) {
            this.memoryCache.evictAll();
        }
    }

    /**
     * Returns true only when a new bitmap was decoded and stored. It returns false when the key is
     * already cached or when anything throws, for instance when decoding yields null and getWidth
     * fails.
     */
    public boolean cacheBitmap(String key, int width, int height) {
        try {
            Bitmap bitmap = null;

            synchronized (this.memoryCache) {
                bitmap = memoryCache.get(key);
            }

            if (bitmap == null) {
                bitmap = BitmapLoader.decodeFile(key, width, height, Bitmap.Config.RGB_565, false);
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // A decoded bitmap larger than requested on either side is scaled to exactly width
                // by height, without keeping the aspect ratio: 800x600 with a 400x400 request
                // becomes 400x400.
                if ((width < bitmapWidth) || (height < bitmapHeight)) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }

                synchronized (this.memoryCache) {
                    this.memoryCache.put(key, bitmap);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The two size arguments are ignored; the lookup uses the key alone and gives null on a miss
     * or an exception.
     */
    public Bitmap getBitmap(String key, int i, int j) {
        try {
            synchronized (this.memoryCache) {
                return (Bitmap) this.memoryCache.get(key);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
