/*
 * Decodes an image file at reduced size and turns it upright. The file is opened once and its
 * bounds are read without pixels. A sample size is then chosen from those bounds and the target
 * size, and the same descriptor is decoded again with that sample size and the requested config.
 * The EXIF orientation from ImageUtil picks a rotation or mirror matrix, which is applied as a new
 * bitmap. A missing file or any error gives null.
 */
package cn.norvavio.note.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class BitmapLoader {

    /**
     * Picks the sample factor from each side's ratio to its target; halfHeight and halfWidth hold
     * these ratios, rounded. For 4000x3000 into 1000x1000 the ratios are 4 and 3. Keeping aspect
     * takes the smaller, 3; otherwise the larger is raised to a power of two, 4. An image within
     * both targets stays at 1. The desired sizes are divisors, so they must be positive.
     */
    private static int calculateInSampleSize(
            int width, int height, int desiredWidth, int desiredHeight,
            boolean keepAspectRatio) {
        int inSampleSize = 1;

        if (height > desiredHeight || width > desiredWidth) {
            int halfHeight = Math.round((float) height / desiredHeight);
            int halfWidth = Math.round((float) width / desiredWidth);
            if (keepAspectRatio) {
                inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
            } else {
                int size = halfHeight > halfWidth ? halfHeight : halfWidth;
                // Doubles until the factor reaches at least size: a size of 3 or 4 ends at 4, and
                // a size of 5 ends at 8.
                while (size > inSampleSize) {
                    inSampleSize <<= 1;
                }
            }
        }

        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(FileDescriptor fd,
                                              int desiredWidth, int desiredHeight,
                                              Bitmap.Config config, String path, boolean keepAspectRatio) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int orientation = ImageUtil.getExifOrientation(path);
        // Orientations 6 and 8 are quarter turns, so the stored width and height appear swapped
        // once upright. The sample size is computed against that upright shape.
        if (orientation == 6 || orientation == 8) {
            width = options.outHeight;
            height = options.outWidth;
        }
        options.inSampleSize = calculateInSampleSize(width, height, desiredWidth, desiredHeight, keepAspectRatio);

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;

        // The second pass reuses the same descriptor and now produces pixels at 1/inSampleSize of
        // each side.
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Orientation 0 skips the matrix, and the decoded bitmap is returned as it is.
        if (orientation != 0) {
            // 旋转图片
            Matrix m = new Matrix();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // For cases 5 to 8, the sides are swapped before they are used as the pivot point of
            // the rotations below.
            if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
                int tmp = bitmapHeight;
                bitmapHeight = bitmapWidth;
                bitmapWidth = tmp;
            }
            // The 270 value is used only by case 8; the other cases give their angle inline.
            float degree = 270;
            switch (orientation) {
                case 2:// ORIENTATION_FLIP_HORIZONTAL:
                    // 水平翻转
                    m.preScale(-1, 1);  //镜像水平翻转
                    break;
                case 3:// ORIENTATION_ROTATE_180:
                    //旋转180度
                    m.setRotate(180, bitmapWidth / (float) 2, bitmapHeight / (float) 2);
                    break;
                case 4:// ORIENTATION_FLIP_VERTICAL:
                    // 垂直翻转
                    m.preScale(1, -1);  //镜像垂直翻转
                    break;
                case 5:// ORIENTATION_TRANSPOSE:
                    m.setRotate(90f, bitmapWidth / (float) 2, bitmapHeight / (float) 2);
                    m.preScale(1, -1);  //先顺时针旋转90，然后镜像垂直翻转，相当于转置
                    break;
                case 6:// ORIENTATION_ROTATE_90:
                    m.setRotate(90f, bitmapWidth / (float) 2, bitmapHeight / (float) 2);
                    break;
                case 7:// ORIENTATION_TRANSVERSE:
                    m.setRotate(270f, bitmapWidth / (float) 2, bitmapHeight / (float) 2);
                    m.preScale(1, -1);  //镜像垂直翻转
                    break;
                case 8:// ORIENTATION_ROTATE_270:
                    // 逆时针90度
                    m.setRotate(degree, bitmapWidth / (float) 2, bitmapHeight / (float) 2);
                    break;
            }

            // Builds a new bitmap from the whole decoded image through the matrix, with filtering
            // on so that transformed pixels are smoothed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        return bitmap;
    }

    /**
     * Returns null at once when the path does not exist. Otherwise it opens a stream whose
     * descriptor feeds both decode passes, and closes that stream in finally, after decoding has
     * finished.
     */
    public static Bitmap decodeFile(String pathName,
                                    int desiredWidth, int desiredHeight, Bitmap.Config config, boolean keepAspectRatio) {
        File f = new File(pathName);
        if (!f.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(pathName);
            return decodeSampledBitmap(in.getFD(), desiredWidth, desiredHeight, config, pathName, keepAspectRatio);

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
