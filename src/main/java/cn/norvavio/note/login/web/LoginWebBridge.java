package cn.norvavio.note.login.web;

import android.content.Context;

/**
 * Web-side operations; LoginPresenter creates a LoginWebController for them.
 */
public interface LoginWebBridge {
    void openUrl(Context context, String openUrl);

    void startOauth(String apiOauth, boolean useSDK);

    void sendCode(String smsUrl, String extraInfo);

    void showProgress(boolean b);

    void saveCredentials(String key, String value);

    void clearSession();

    void checkLogin();

    void finishLogin();

    String readValue(String key);
}
