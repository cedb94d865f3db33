/*
 * Signs in through the QQ SDK and reports the result to a ThirdPartyLoginListener. login checks
 * that the SDK's AuthActivity class is present, builds an IUiListener, creates the Tencent
 * instance and starts SSO login. The SDK's answer reaches that listener through onActivityResult,
 * which passes the host activity's results to Tencent.onActivityResultData. The isQingLogin flag
 * decides whether a missing QQ is reported to the listener as onNotInstalled or shown as a toast.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqLoginHelper {
    /**
     * Set by login together with listener; until both exist onActivityResult forwards nothing.
     */
    private Tencent tencent;
    private IUiListener listener;

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (tencent != null && listener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    public void login(Activity activity, final ThirdPartyLoginListener loginListener, boolean isQingLogin) {
        boolean hasQQ = true;
        try {
            // Probes for the SDK class by name, so a build without the QQ SDK classes is treated
            // as QQ being unavailable.
            Class.forName("com.tencent.tauth.AuthActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            hasQQ = false;
        }
        if (!hasQQ) {
            // A web-page login (isQingLogin) is told through onNotInstalled; otherwise only a
            // toast appears and the listener is not called.
            if (isQingLogin) {
                loginListener.onNotInstalled();
            } else {
                ToastUtil.showToast(R.string.home_roaming_login_cannot_support_qq);
            }
            return;
        }
        listener = new IUiListener() {

            @Override
            public void onComplete(Object o) {
                if (loginListener == null) {
                    return;
                }
                // The cast assumes the SDK delivers a JSONObject.
                JSONObject jsonObj = (JSONObject) o;
                if (tencent != null) {
                    String openid = "";
                    String token = "";
                    String expires_in = "";
                    try {
                        Log.i("TencentApi", "login response received");
                        // A missing field throws into the outer catch, which returns without
                        // calling loginListener.
                        token = jsonObj.getString("access_token");
                        try {
                            expires_in = jsonObj.getString("expires_in");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("TencentApi", "getString expires error");
                            // expires_in may come back as a number; if reading it as a string
                            // throws, it is read as an int and converted, e.g. 3600 becomes
                            // "3600".
                            expires_in = String.valueOf(jsonObj.getInt("expires_in"));
                        }
                        openid = jsonObj.getString("openid");

                        // Values are stored on the Tencent instance only when all three are
                        // non-empty; otherwise whatever it already held is reported below.
                        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openid)) {
                            Log.i("TencentApi", "expires=" + expires_in + ", openId=" + openid);

                            tencent.setAccessToken(token,expires_in);
                            tencent.setOpenId(openid);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Reads back from the Tencent instance, so the reported openid and token are
                    // the stored session values; openid goes out as the uid argument, and unionId
                    // and refreshToken are null.
                    openid = tencent.getOpenId();
                    token = tencent.getAccessToken();
                    Log.i("TencentApi", "mCallback is null:" + (loginListener == null));
                    loginListener.onTokenReceived("qq", token, openid, null, null);
                }
            }

            @Override
            public void onError(UiError uie) {
                loginListener.onError();
            }

            @Override
            public void onCancel() {
                loginListener.onCancel();
            }
        };
        try {
            // Any exception while creating the instance or starting login shows login_fail and
            // reports onCancel.
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    activity.getApplicationContext());

            // Login starts only when the SDK reports SSO login as supported on this device;
            // onStart fires before the SDK takes over with scope "all".
            if (tencent.isSupportSSOLogin(activity)) {
                loginListener.onStart();
                tencent.login(activity, "all", listener);
            } else {
                // Native flow: toast plus onCancel; web-page flow: onNotInstalled without a toast.
                if (!isQingLogin) {
                    ToastUtil.showToast(R.string.home_roaming_login_no_install_qq);
                    loginListener.onCancel();
                    return;
                }
                loginListener.onNotInstalled();
            }
        } catch (Exception e) {
            ToastUtil.showToast(R.string.login_fail);
            loginListener.onCancel();
        }
    }
}
