/*
 * Runs Xiaomi account OAuth for login, but only on MIUI ROMs. login checks the ROM through
 * build.prop, and if the ROM is not MIUI or the OAuth request cannot start, the listener gets
 * onNotInstalled. Otherwise an AsyncTask waits for the OAuth future and exchanges the access token
 * for the user's openId over HTTP. It then calls the listener with the token data, onCancel or
 * onError, and those calls run on the background thread.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;

import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

public class XiaomiLoginHelper {

    private void handleOAuthResult(final Activity activity,
            final ThirdPartyLoginListener listener, final XiaomiOAuthFuture<XiaomiOAuthResults> future) {

        // doInBackground always returns null. Results reach the listener only through its own
        // methods, and there is no onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // getResult blocks until authorization ends, which is why it runs off the main
                    // thread. onStart is therefore reported only after the user has finished
                    // authorizing.
                    XiaomiOAuthResults results = future.getResult();
                    listener.onStart();

                    // The app id and the access token go in the query string, and the response
                    // text is parsed as JSON.
                    String jsonStr = NetworkUtil.fetchString("https://open.account.xiaomi.com/user/openidV2?clientId=" + 2882303761517520200l + "&token="+results.getAccessToken(), null);

                    JSONObject jsObj = new JSONObject(jsonStr);
                    JSONObject dataObj = jsObj.optJSONObject("data");
                    // A response without a data object counts as an error. A missing openId inside
                    // data becomes an empty string through optString.
                    if (dataObj == null) {
                        listener.onError();
                    } else {
                        // The app id is sent as its decimal string, together with the MAC key from
                        // the OAuth result.
                        listener.onTokenReceived("xiaomi", results.getAccessToken(), dataObj.optString("openId"), String.valueOf(2882303761517520200l), results.getMacKey());
                    }
                    return null;
                } catch (OperationCanceledException e) {
                    // A user cancellation of the authorization is reported as onCancel.
                    listener.onCancel();

                } catch (Exception e) {
                    // Any other failure, including network and JSON parsing errors, ends in
                    // onError.
                    listener.onError();
                }
                return null;
            }
        }.execute();

    }

    private boolean isMiuiRom() {
        // Reads build.prop from the system root directory. A missing or unreadable file leaves the
        // properties empty, so the result is false.
        Properties properties = new Properties();
        boolean isMiui = false;
        try {
            File propFile = new File(Environment.getRootDirectory(),
                    "build.prop");
            FileInputStream input = new FileInputStream(propFile);
            properties.load(input);
        } catch (IOException e) {
        }
        // The presence of any one of these three MIUI keys is enough for the ROM to count as MIUI.
        isMiui = properties.getProperty("ro.miui.ui.version.code", null)
                != null || properties.getProperty("ro.miui.ui.version.name", null)
                != null
                || properties.getProperty("ro.miui.internal.storage", null) != null;
        return isMiui;
    }

    private boolean startXiaomiOAuth(final Activity activity, final ThirdPartyLoginListener listener) {
        if (!isMiuiRom()) {
            return false;
        }

        try {
            // Scope, redirect URL and skip-confirm are fixed. Any exception while starting the
            // request returns false, which login reports as not installed.
            XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize()
                    .setAppId(2882303761517520200l)
                    .setRedirectUrl("https://account.example/permit/afterLogin.html")
                    .setScope(new int[]{
                            1, 3
                    })
                    .setSkipConfirm(true)
                    .startGetAccessToken(activity);
            handleOAuthResult(activity, listener, future);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void login(final Activity activity, final ThirdPartyLoginListener listener, boolean notInstalled) {
        if(!startXiaomiOAuth(activity, listener)) {
            listener.onNotInstalled();
        }
    }
}
