/*
 * Carries out, on the host activity and its WebView, the requests that the account page's script
 * bridge passes in. Each action works alone and keeps no state of its own beyond the activity and
 * view given at construction. Several of them act on the activity itself: starting another app,
 * starting a third-party login, or finishing it.
 */
package cn.norvavio.note.setting;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;

import com.google.gson.GsonBuilder;

/**
 * What the account page's script may ask of the app: the clipboard, a toast, the device facts,
 * a third-party check, the chat app, and closing the page.
 */
public class AccountSafeBridgeHost implements AccountSafeJavaBridge.BridgeActions {
    private final Activity activity;
    private final WebView webView;

    public AccountSafeBridgeHost(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void setClipboardText(String str) {
        // Copies the text as plain text with no label, replacing whatever the clipboard held
        // before.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, str));
    }

    @Override
    public void showToast(String str) {
        ToastUtil.showToast(str);
    }

    @Override
    public String getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.initialize(activity);
        // Only DeviceInfo fields marked with Gson's Expose annotation reach the JSON, so a new
        // field must be annotated to be seen by the page.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(info);
    }

    @Override
    public void verifyThird2(String service, String code, String action) {
        // The code argument is not passed on; the controller gets the activity, the service name,
        // false and the action.
        ThirdPartyLoginController.getInstance().login(activity, service, false, action);
    }

    @Override
    public void openWechat2() {
        // Asks for the launcher intent of the chat app's package, which is null when that app is
        // not installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        // When the app is missing nothing happens and the page is told nothing.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void onIdentityFinish() {
        activity.finish();
    }

    @Override
    public void clearHistory() {
        // Posting runs the clear on the view's UI thread, where WebView methods must be called,
        // whatever thread the bridge call came in on.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }
}
