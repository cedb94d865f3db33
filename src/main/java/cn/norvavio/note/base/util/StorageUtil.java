/*
 * Computes the free bytes on the filesystem holding a path as available blocks times block size,
 * returning -1 for an empty or nonexistent path.
 */
package cn.norvavio.note.base.util;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class StorageUtil {

    public static long getAvailableBytes(String path) {
        if(TextUtils.isEmpty(path) || !(new File(path)).exists()) {
            return -1L;
        }

        StatFs internalStorageStats = new StatFs(path);

        long blockSize;
        long availableBlocks;
        // The long getters exist from API 18; older releases use the int getters, widened before
        // multiplying, e.g. 1000 blocks of 4096 bytes gives 4096000.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = internalStorageStats.getBlockSizeLong();
            availableBlocks = internalStorageStats.getAvailableBlocksLong();
        } else {
            blockSize = (long)internalStorageStats.getBlockSize();
            availableBlocks = (long)internalStorageStats.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }
}
