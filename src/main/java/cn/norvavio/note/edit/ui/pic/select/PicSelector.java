/*
 * Starts the camera with an output file in the app cache and later works out where the photo went.
 * launchCamera stores the output URI in the static cameraUriState, resolveCameraUri falls back to
 * it when the result carries no URI, and clearCameraUri empties it after use.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 拍照取图：相机把照片写到应用缓存中的文件（经 FileProvider 交给相机），请求码 2。
 * 输出地址放在 cameraUriState 中，页面重建时由页面保存和恢复。
 */
public class PicSelector {
    public static final int REQUEST_CAMERA = 2;

    public static String cameraUriState = "";

    public static void launchCamera(Activity activity) {
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        // Named by the current time in milliseconds, so each shot gets its own file.
        File output = new File(dir, System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider declared as this package name plus
        // .fileprovider, and the file must lie in one of its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", output);
        cameraUriState = uri.toString();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * 相机返回的图片地址：结果里带的地址，否则是拍照前交给相机的输出地址。
     */
    public static Uri resolveCameraUri(Context context, Intent data) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        // An empty state means there is no pending shot, so the result is null.
        if (TextUtils.isEmpty(cameraUriState)) {
            return null;
        }
        return Uri.parse(cameraUriState);
    }

    public static void clearCameraUri() {
        cameraUriState = "";
    }
}
