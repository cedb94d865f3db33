/*
 * Operations offered by the presenter's web login controller; LoginPresenter holds one as a
 * LoginWebController built with its activity and itself.
 */
package cn.norvavio.note.login.web;

import android.content.Context;

public interface LoginWebBridge {
    void openGuidePage(Context context, String openUrl);

    void openUrl(String apiOauth, boolean useSDK);

    void oauthVerifyCallback(String smsUrl, String extraInfo);

    void setProgressVisible(boolean b);

    void putExtra(String key, String value);

    void requestClose();

    void close();

    void goWebsiteOauthLogin();

    String getExtra(String key);
}
