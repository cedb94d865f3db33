/*
 * Signs in through the Weibo SDK's single sign-on and reports the outcome to a
 * ThirdPartyLoginListener. login asks authorizeWithSso to start authorization and reports
 * onNotInstalled when the Weibo app is missing. The app's reply comes back through the host
 * activity's onActivityResult, which this class passes to the SsoHandler so the SDK can process it
 * for the WeiboAuthListener. The isQingLogin argument does not change the flow.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norvavio.note.login.state.ThirdPartyLoginListener;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class SinaLoginHelper {
    /**
     * Created anew on each login; onActivityResult does nothing before the first one.
     */
    private SsoHandler ssoHandler;

    /**
     * Returns true when authorization was started and false when the Weibo app is not installed,
     * in which case no listener callback has fired yet.
     */
    private boolean authorizeWithSso(Activity activity, final ThirdPartyLoginListener listener) {
        String redirectUrl = "https://api.weibo.com/oauth2/default.html";
        String scope = "invitation_write";
        AuthInfo mAuthInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", redirectUrl, scope);
        ssoHandler = new SsoHandler(activity, mAuthInfo);
        if (ssoHandler.isWeiboAppInstalled()) {
            ssoHandler.authorize(new WeiboAuthListener() {

                @Override
                public void onCancel() {
                    listener.onCancel();
                }

                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                    // A parsed token that is not session-valid is reported as onError, not as
                    // cancellation; a valid one is reported with the Weibo uid as the uid argument
                    // and null unionId and refreshToken.
                    if (accessToken.isSessionValid()) {
                        String token = accessToken.getToken();
                        String uid = accessToken.getUid();
                        listener.onTokenReceived("sina",token, uid, null, null);
                    } else {
                        listener.onError();
                    }
                }

                @Override
                public void onWeiboException(WeiboException arg0) {
                    listener.onError();
                }
            });
            return true;
        } else {
            return false;
        }
    }


    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void login(Activity activity, final ThirdPartyLoginListener listener, boolean isQingLogin) {
        if (!authorizeWithSso(activity, listener)) {
            listener.onNotInstalled();
        }
    }

}
