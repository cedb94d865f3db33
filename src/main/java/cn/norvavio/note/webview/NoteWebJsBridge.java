/*
 * Exposes methods that page JavaScript can call through the WebView: one returns the fixed
 * PLATFORM tag, and two act on the hosting activity.
 */
package cn.norvavio.note.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * JS Bridge 接口
 *
 */
public class NoteWebJsBridge {

    /**
     * 返回平台的标识
     * 返回参数：wpsnote
     * */
    private static final String PLATFORM = "wpsnote";

    /**
     * Weak, so the bridge held by the WebView does not keep a destroyed activity alive; get() may
     * then return null, and the methods below do nothing.
     */
    private final WeakReference<Activity> activityRef;

    public NoteWebJsBridge(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public String getPlatform() {
        return PLATFORM;
    }

    @JavascriptInterface
    public void goBack() {
        Activity activity = activityRef.get();
        if (null != activity && !activity.isFinishing()) {
            // JavaScript interface calls arrive on a WebView background thread, so activity work
            // is posted to the UI thread.
            activity.runOnUiThread(() -> {
                activity.onBackPressed();
            });
        }
    }

    @JavascriptInterface
    public void closePage() {
        Activity activity = activityRef.get();
        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                activity.finish();
            });
        }
    }
}
