/*
 * Receives WeChat SDK callbacks for login and share. When the activity is created or gets a new
 * intent, that intent goes to IWXAPI, which calls onResp. A non-OK response cancels the pending
 * third-party login, and an OK share response just closes the screen. An OK auth response has its
 * code exchanged for an access token on a background thread, and the openid and token are then
 * reported to WebLoginManager. The activity finishes right after dispatching, while the AsyncTask
 * carries on and reports to ThirdPartyLoginController or WebLoginManager.
 */
package cn.norvavio.note.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.common.HttpUtil;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;
import cn.norvavio.note.login.web.WebLoginManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    /**
     * The HTTP request runs in doInBackground, off the main thread. An IOException becomes an
     * empty string, which new JSONObject rejects, so that failure ends in the login_fail path in
     * onPostExecute. A JSON reply without openid or access_token still parses, and optString then
     * passes empty strings to loginWithWechat.
     */
    private void requestAccessToken(final String code) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url =
                        "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID" +
                                "&secret=YOUR_WECHAT_APP_SECRET" +
                                "&code=" + code +
                                "&grant_type=authorization_code";
                try {
                    return HttpUtil.fetchText(url, null);
                } catch (IOException e) {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject accessTokenObject = new JSONObject(result);
                    loginWithWechat(
                            accessTokenObject.optString("openid"),
                            accessTokenObject.optString("access_token"));
                } catch (JSONException e) {
                    ThirdPartyLoginController.getInstance().notifyLoginError(
                            AppBase.getInstance().getResources().getString(R.string.login_fail));
                }
            }
        }.execute();
    }

    private void loginWithWechat(final String openId, final String accessToken) {
        WebLoginManager.reportLoginResult("wechat", openId, accessToken, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest delivery rather than the one that
        // first started the activity.
        setIntent(intent);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Any non-OK error code cancels the third-party login, whether the response came from a
        // share or an auth request.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            ThirdPartyLoginController.getInstance().cancelLogin();
        } else {
            if (resp instanceof SendMessageToWX.Resp) {
                finish();
                return;
            }
            // Every OK response that is not a share is treated as auth. It is rebuilt as
            // SendAuth.Resp through a Bundle so that its code field can be read.
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            SendAuth.Resp authResp = new SendAuth.Resp(bundle);
            requestAccessToken(authResp.code);
        }
        finish();
    }
}
