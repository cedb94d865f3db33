/*
 * Starts a WeChat authorization request for the user-info scope through the WeChat SDK. The
 * listener is not told of a success here. It gets onFinished when WeChat is not installed or the
 * SDK throws, alongside a toast whose string is looked up by resource name. The isQingLogin flag
 * does not change the flow.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.app.Activity;

import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatLoginHelper {

    public void login(Activity activity, final ThirdPartyLoginListener loginListener, boolean isQingLogin) {
        IWXAPI api = null;
        try {
            api = WXAPIFactory
                    .createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            // Unlike ThirdPartyLoginController, which checks isWXAppSupportAPI, this checks only
            // that WeChat is installed.
            if (api.isWXAppInstalled()) {
                // 发起授权请求
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";

                api.sendReq(req);
            } else {
                loginListener.onFinished();
                // Looks up the message by name at runtime rather than through R.
                int resId = activity
                        .getResources()
                        .getIdentifier("public_home_please_install_wechat",
                                "string", activity.getPackageName());
                ToastUtil.showToast(activity.getResources().getString(resId));
            }
        } catch (Exception e) {
            int resId2 = activity.getResources().getIdentifier(
                    "current_version_cannot_support_wechat", "string",
                    activity.getPackageName());
            ToastUtil.showToast(activity.getResources().getString(resId2));
            loginListener.onFinished();
        }
    }
}
