/*
 * A helper, not an Activity, whose start method opens the policy page bundled in the APK assets in
 * WebAppActivity, with a title from a string resource.
 */
package cn.norvavio.note.me;

import android.content.Context;

import cn.norvavio.note.R;
import cn.norvavio.note.webview.WebAppActivity;

/**
 * Opens the privacy policy, which ships with the app as a page in the assets, in the in-app
 * browser.
 */
public class PrivacyPolicyActivity {
    static final String POLICY_URL = "file:///android_asset/privacy_policy.html";

    public static void start(Context context) {
        WebAppActivity.start(context, POLICY_URL, context.getString(R.string.privacy_policy_title), false);
    }
}
