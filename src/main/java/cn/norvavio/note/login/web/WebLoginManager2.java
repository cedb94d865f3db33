/*
 * Single shared entry point that wraps the account server calls used by web sign-in, turning each
 * call into a LoginResultInfo. Every result method follows one convention. success marks the
 * outcome, accessToken carries the error code ("empty" when the server returned nothing usable,
 * otherwise the YunException result), and nickname carries the payload, such as JSON, a returned
 * id or a URL. The session-based logins fetch the user profile after getting a session, and also
 * set a user id localized with the stored country setting.
 */
package cn.norvavio.note.login.web;

import android.text.TextUtils;

import app.account.ApiHolder;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LocaleUtils;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.login.LoginUrlBuilder;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.model.YunData;
import cn.norvavio.yunkit.model.account.AuthedUsers;
import cn.norvavio.yunkit.model.account.LoginResult;
import cn.norvavio.yunkit.model.account.UserProfile;
import cn.norvavio.sdk.account.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class WebLoginManager2 {

    /**
     * Created lazily by getInstance and then reused, so every caller shares one ApiHolder.
     */
    private static WebLoginManager2 instance;

    private ApiHolder yunApi;

    private WebLoginManager2() {
        yunApi = new ApiHolder();
    }

    public static WebLoginManager2 getInstance() {
        if (instance == null) {
            instance = new WebLoginManager2();
        }
        return instance;
    }

    /**
     * Fails when the server returns nothing, or returns no login users without asking for
     * registration. A user list, or an empty list with a registration request, is returned as
     * AuthedUsers JSON in nickname. A JSON conversion error fails the result without setting an
     * error code.
     */
    public LoginResultInfo queryAuthedUsers(String accessToken) {
        LoginResultInfo resultInfo = new LoginResultInfo();

        boolean isFailed = false;
        try {
            AuthedUsers auth = yunApi.getTokenApi().getAuthedUsers(accessToken);
            if (auth == null) {
                isFailed = true;
            } else if ((auth.login_users == null || auth.login_users.isEmpty()) && !auth.isNeedRegister()) {
                isFailed = true;
            }

            if (isFailed) {
                resultInfo.setAccessToken("empty");
            } else {

                try {
                    String usersJson = auth.toJsonObject().toString();
                    resultInfo.setNickname(usersJson);
                } catch (JSONException e) {
                    isFailed = true;
                }
            }

        } catch (YunException e) {
            e.printStackTrace();
            resultInfo.setAccessToken(e.getResult());
            isFailed = true;

        }

        resultInfo.setSuccess(!isFailed);
        return resultInfo;
    }

    /**
     * Passes the code and client id to selectUser with an empty third argument. The returned
     * YunData comes back as JSON in nickname, and a null answer gives "empty".
     */
    public LoginResultInfo loginWithCode(String code, String clientId) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        boolean isFailed = false;
        try {
            YunData data = yunApi.getTokenApi().selectUser(code, clientId, "");
            if (data == null) {
                isFailed = true;
            }
            if (isFailed) {
                resultInfo.setAccessToken("empty");
            } else {
                try {
                    resultInfo.setNickname(data.toJsonObject().toString());
                } catch (JSONException e) {
                    isFailed = true;
                }
            }
        } catch (YunException e) {
            e.printStackTrace();
            resultInfo.setAccessToken(e.getResult());
            isFailed = true;
        }

        resultInfo.setSuccess(!isFailed);
        return resultInfo;
    }

    /**
     * Success depends only on whether verifySms returned a non-empty id, which is returned in
     * nickname. After a server error, nickname is null and accessToken holds the error code.
     */
    public LoginResultInfo sendVerifyCode(String areaCode, String phone, String imageCode) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        String imageCodeId = null;
        try {
            imageCodeId = yunApi.getTokenApi().verifySms(areaCode, phone, imageCode, false, "");
            if (TextUtils.isEmpty(imageCodeId)) {
                resultInfo.setAccessToken("empty");
            }
        } catch (YunException e) {
            e.printStackTrace();
            resultInfo.setAccessToken(e.getResult());
        }
        resultInfo.setSuccess(!TextUtils.isEmpty(imageCodeId));
        resultInfo.setNickname(imageCodeId);

        return resultInfo;
    }

    /**
     * Same pattern as sendVerifyCode, using the uid from verifyOAuth, except that the exception is
     * not printed.
     */
    public LoginResultInfo registerUser(String phone, String areaCode, String verifyCode, String password, String imageId, String imageCode) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        String uid = null;
        try {
            uid = yunApi.getTokenApi().verifyOAuth(phone, areaCode, verifyCode, password, imageId, imageCode, "");
            if (TextUtils.isEmpty(uid)) {
                resultInfo.setAccessToken("empty");
            }
        } catch (YunException e) {
            resultInfo.setAccessToken(e.getResult());
        }
        resultInfo.setSuccess(!TextUtils.isEmpty(uid));
        resultInfo.setNickname(uid);
        return resultInfo;
    }

    /**
     * Builds the login page URL from the app instance and the configured account server.
     */
    public String getLoginUrl() {
        AppBase appBase = AppBase.getInstance();
        return LoginUrlBuilder.buildLoginUrl(appBase, ServerConfig.accountServer);
    }

    /**
     * Two steps: login exchanges the token for a LoginResult, whose session is then used to fetch
     * the profile. Success needs both. A null profile fails the result without any error code.
     */
    public LoginResultInfo loginWithToken(String xSsid) {
        LoginResultInfo resultInfo = new LoginResultInfo();

        boolean isFailed = false;
        Session result = null;
        UserProfile profile = null;
        String errorCode = null;

        try {
            LoginResult ssid = yunApi.getTokenApi().login(xSsid);
            if (ssid == null) {
                isFailed = true;
            } else if (ssid.session == null) {
                isFailed = true;

            }

            if (isFailed) {
                resultInfo.setAccessToken("empty");
            } else {
                result = ssid.session;
                profile = yunApi.getQueryApi().getUserProfile(result.getWpsSid());
            }
        } catch (YunException e) {
            errorCode = e.getResult();
            resultInfo.setAccessToken(errorCode);
            isFailed = true;
        }


        resultInfo.setSuccess(!isFailed && result != null && profile != null);
        if (resultInfo.isSuccess()) {

            // On success, nickname holds a JSON map with the keys ssid and userProfile.
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", result.getWpsSid());
            map.put("userProfile", profile);
            resultInfo.setNickname(GsonUtils.toJson2(map));
            // The country defaults to "cn" when none is stored, and the profile's user id is
            // passed through LocaleUtils with it.
            String country = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.COUNTRY, "cn");
            String userid = LocaleUtils.localizeLanguage(profile.userid, country);

            resultInfo.setUserId(userid);


        }
        return resultInfo;
    }

    /**
     * Asks for an OAuth URL of type "verify" with a fixed callback and the given source. The URL
     * is returned in nickname, and success means it is non-empty.
     */
    public LoginResultInfo requestVerifyUrl(String xSsid, String source) {
        LoginResultInfo resultInfo = new LoginResultInfo();

        String verifyUrl = null;

        try {
            verifyUrl = yunApi.getSessionApi().getOAuthUrl(xSsid, "verify", "https://account.example/v1/verifycallbackapp", source);
            if (TextUtils.isEmpty(verifyUrl)) {
                resultInfo.setAccessToken("empty");
            }
        } catch (YunException e) {
            resultInfo.setAccessToken(e.getResult());
        }

        resultInfo.setSuccess(!TextUtils.isEmpty(verifyUrl));
        resultInfo.setNickname(verifyUrl);

        return resultInfo;
    }

    /**
     * Always returns null.
     */
    public String getDefaultUrl() {
        return null;
    }

    /**
     * Same flow and result shape as loginWithToken, but the session comes straight from
     * exchangeSession.
     */
    public LoginResultInfo loginWithSsid(String ssid) {

        LoginResultInfo resultInfo = new LoginResultInfo();
        boolean isFailed = false;
        Session result = null;
        UserProfile profile = null;
        String errorCode = null;
        try {
            result = yunApi.getSessionApi().exchangeSession(ssid);
            if (result == null) {
                isFailed = true;
            }
            if (isFailed) {
                resultInfo.setAccessToken("empty");
            } else {
                profile = yunApi.getQueryApi().getUserProfile(result.getWpsSid());
            }
        } catch (YunException e) {
            errorCode = e.getResult();
            resultInfo.setAccessToken(errorCode);
            isFailed = true;
        }

        resultInfo.setSuccess(!isFailed && result != null && profile != null);

        if (resultInfo.isSuccess()) {
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", result.getWpsSid());
            map.put("userProfile", profile);
            resultInfo.setNickname(GsonUtils.toJson2(map));
            String userId = profile.userid;
            String country = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.COUNTRY, "cn");
            userId = LocaleUtils.localizeLanguage(userId, country);
            resultInfo.setUserId(userId);
        }
        return resultInfo;
    }


    /**
     * Checks an open id and access token through verifyAccount and returns the uid in nickname.
     * Success means the uid is non-empty.
     */
    public LoginResultInfo loginWithOpenId(String openId, String accessToken) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        String uid = null;
        try {
            uid = yunApi.getTokenApi().verifyAccount("", openId, accessToken, false, "", "");
            if (TextUtils.isEmpty(uid)) {
                resultInfo.setAccessToken("empty");
            }
        } catch (YunException e) {
            e.printStackTrace();
            resultInfo.setAccessToken(e.getResult());
        }
        resultInfo.setSuccess(!TextUtils.isEmpty(uid));
        resultInfo.setNickname(uid);
        return resultInfo;
    }

    /**
     * Delegates to the note service client's signed-in state, which VerifyPhoneDialog checks
     * whenever it regains focus.
     */
    public boolean isSignedIn() {
        // 检测登录状态
        return NoteServiceClient.getInstance().isSignIn();
    }

    /**
     * Gets the session from registerOAuth, then the profile. success is set here, to true, only
     * when both exist; on any failure it keeps the value LoginResultInfo starts with.
     */
    public LoginResultInfo loginBySession(String ssid) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        boolean isFailed = false;
        Session result = null;
        UserProfile profile = null;
        String errorCode = null;

        try {
            result = yunApi.getTokenApi().registerOAuth(ssid);
            if (result == null) {
                isFailed = true;
            }
            if (isFailed) {
                resultInfo.setAccessToken("empty");
            } else {
                profile = yunApi.getQueryApi().getUserProfile(result.getWpsSid());
            }
        } catch (YunException e) {
            errorCode = e.getResult();
            resultInfo.setAccessToken(errorCode);
            isFailed = true;
        }

        if (result != null && profile != null) {
            String userId = profile.userid;
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", result.getWpsSid());
            map.put("userProfile", profile);
            resultInfo.setNickname(GsonUtils.toJson2(map));
            String country = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.COUNTRY, "cn");
            userId = LocaleUtils.localizeLanguage(userId, country);
            resultInfo.setUserId(userId);
            resultInfo.setSuccess(true);
        }
        return resultInfo;
    }

    /**
     * Sends an SMS of type "verify" to the phone. Success means only that sendSms did not throw,
     * and no payload is returned.
     */
    public LoginResultInfo requestVerifyCode(String phone) {
        LoginResultInfo resultInfo = new LoginResultInfo();
        boolean success;
        try {
            yunApi.getTokenApi().sendSms(phone, "verify");
            success = true;
        } catch (YunException e) {
            e.printStackTrace();
            resultInfo.setAccessToken(e.getResult());
            success = false;
        }

        resultInfo.setSuccess(success);
        return resultInfo;
    }
}
