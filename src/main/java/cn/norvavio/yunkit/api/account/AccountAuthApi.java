/*
 * Calls the account service's authentication endpoints: listing and selecting authorised users,
 * checking OAuth, SMS and account-password credentials, sending SMS codes, logging in and
 * registering an OAuth session. Each method builds a request through createRequest, appends an
 * endpoint path, and adds parameters. It then runs the request with executeSpec, passing the
 * key-pair flag fixed at construction. Optional string arguments are added only when
 * FormatUtils.isEmpty reports them non-empty. The three verify methods return the ssid field of
 * the reply as a plain string.
 */
package cn.norvavio.yunkit.api.account;

import app.account.request2.BaseRequest;
import app.account.request2.AccountRequest;
import app.util2.FormatUtils;
import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.model.account.AuthedUsers;
import cn.norvavio.yunkit.model.account.LoginResult;
import cn.norvavio.yunkit.model.account.SelectUserResult;
import cn.norvavio.sdk.account.session.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuthApi extends AccountApiBase {
    /**
     * Passed to every executeSpec call in this class; true unless the boolean constructor sets it
     * otherwise.
     */
    private boolean needKeyPair = true;

    public AccountAuthApi() {
        // default
    }

    public AccountAuthApi(boolean needKeyPair) {
        this.needKeyPair = needKeyPair;
    }

    /**
     * Adds an origin header holding the same server URL that the base class gives the request, so
     * every request built here carries it.
     */
    @Override
    protected AccountRequest createRequest(int needKeyPair) {
        AccountRequest request = super.createRequest(needKeyPair);
        request.putHeader("origin", getUserAgent());
        return request;
    }

    public AuthedUsers getAuthedUsers(String ssid) throws YunException {
        // Only this method passes 0 to createRequest and sends its value with putQuery; the others
        // pass 2 and use putParam.
        BaseRequest request = createRequest(0);
        request.appendPath("/api/v3/authed/users/");
        request.putQuery("ssid", ssid);
        JSONObject json = executeSpec(request, needKeyPair);
        try {
            // A JSONException from the model conversion is rethrown wrapped in YunException, the
            // only checked exception this method declares.
            return AuthedUsers.fromJson(json);
        } catch (JSONException e) {
            throw new YunException(e);
        }
    }

    public SelectUserResult selectUser(String ssid, String userId, String checkType) throws YunException {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/authed/select_user");
        request.putParam("ssid", ssid);
        request.putParam("userid", userId);
        // check_type is left out entirely when null or empty.
        if (!FormatUtils.isEmpty(checkType)) {
            request.putParam("check_type", checkType);
        }
        JSONObject json = executeSpec(request, needKeyPair);
        try {
            return SelectUserResult.fromJson(json);
        } catch (JSONException e) {
            throw new YunException(e);
        }
    }

    public String verifyOAuth(String ssid, String utype, String accessToken, String thirdId, String macKey, String appId, String from) {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/app/oauth/verify");
        if (!FormatUtils.isEmpty(ssid)) {
            request.putParam("ssid", ssid);
        }
        // utype and access_token are always added, even when empty, unlike the optional fields
        // around them.
        request.putParam("utype", utype);
        request.putParam("access_token", accessToken);
        if (!FormatUtils.isEmpty(thirdId)) {
            request.putParam("thirdid", thirdId);
        }
        if (!FormatUtils.isEmpty(macKey)) {
            request.putParam("mac_key", macKey);
        }
        if (!FormatUtils.isEmpty(appId)) {
            request.putParam("app_id", appId);
        }
        if (!FormatUtils.isEmpty(from)) {
            request.putParam("from", from);
        }
        JSONObject json = executeSpec(request, needKeyPair);
        // optString gives an empty string, not null, when the reply has no ssid key.
        return json.optString("ssid");
    }

    public String verifySms(String ssid, String phone, String smsCode, boolean keepOnline, String from) {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/sms/verify");
        if (!FormatUtils.isEmpty(ssid)) {
            request.putParam("ssid", ssid);
        }
        request.putParam("phone", phone);
        request.putParam("smscode", smsCode);
        // The boolean is sent as a number: keepOnline true gives keeponline=1, false gives
        // keeponline=0.
        request.putParam("keeponline", keepOnline ? 1 : 0);
        // from is always added here, whereas verifyOAuth and verifyAccount drop it when empty.
        request.putParam("from", from);
        JSONObject json = executeSpec(request, needKeyPair);
        return json.optString("ssid");
    }

    public String verifyAccount(String ssid, String account, String password, boolean keepOnline, String cb, String from) {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/account/verify");
        if (!FormatUtils.isEmpty(ssid)) {
            request.putParam("ssid", ssid);
        }
        request.putParam("account", account);
        request.putParam("password", password);
        request.putParam("keeponline", keepOnline ? 1 : 0);
        if (!FormatUtils.isEmpty(cb)) {
            request.putParam("cb", cb);
        }
        if (!FormatUtils.isEmpty(from)) {
            request.putParam("from", from);
        }
        JSONObject json = executeSpec(request, needKeyPair);
        return json.optString("ssid");
    }

    public void sendSms(String phone, String action) {
        BaseRequest request = createRequest(2);
        request.appendPath("/p/sms");
        request.putParam("phone", phone);
        request.putParam("action", action);
        // The returned JSON is not read.
        executeSpec(request, needKeyPair);
    }

    public LoginResult login(String ssid) throws YunException {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/app/login");
        request.putParam("ssid", ssid);
        JSONObject json = executeSpec(request, needKeyPair);
        try {
            return LoginResult.fromJson(json);
        } catch (JSONException e) {
            throw new YunException(e);
        }
    }

    public Session registerOAuth(String ssid) {
        BaseRequest request = createRequest(2);
        request.appendPath("/api/v3/app/oauth/register");
        request.putParam("ssid", ssid);
        JSONObject json = executeSpec(request, needKeyPair);
        // The reply is converted directly by Session.fromJson.
        return Session.fromJson(json);
    }
}
