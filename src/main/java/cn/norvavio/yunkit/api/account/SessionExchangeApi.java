/*
 * Makes two account-service calls: exchanging a code for a Session, and asking for an OAuth login
 * URL. Both pass false to executeSpec, unlike AccountAuthApi's default of true.
 */
package cn.norvavio.yunkit.api.account;

import app.account.request2.BaseRequest;
import app.util2.FormatUtils;
import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.sdk.account.session.Session;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SessionExchangeApi extends AccountApiBase {

    public Session exchangeSession(String code) {
        BaseRequest request = createRequest(0);
        request.appendPath("/api/session/exchange/");
        // The code becomes the final path segment exactly as given, with no encoding.
        request.appendPath(code);
        JSONObject json = executeSpec(request, false);
        return Session.fromJson(json);
    }

    public String getOAuthUrl(String authService, String type, String callbackUrl, String cs) throws YunException {
        BaseRequest request = createRequest(0);
        // The whole query string is built by appending to the path. For example, authService "abc"
        // with type "bind" gives ...utype=abc&action=bind.
        request.appendPath("/api/v3/oauth/url?keeponline=1&lt=applogin&utype=");
        request.appendPath(authService);
        if (!FormatUtils.isEmpty(type)) {
            request.appendPath("&action=" + type);
        }
        if (!FormatUtils.isEmpty(callbackUrl)) {
            try {
                // cb and ssid are URL-encoded as UTF-8, while authService and type are appended
                // raw. The checked exception from encode is wrapped in YunException.
                request.appendPath("&cb=" + URLEncoder.encode(callbackUrl, "UTF-8"));
            } catch (Exception e) {
                throw new YunException(e);
            }
        }
        if (!FormatUtils.isEmpty(cs)) {
            try {
                request.appendPath("&ssid=" + URLEncoder.encode(cs, "UTF-8"));
            } catch (Exception e) {
                throw new YunException(e);
            }
        }
        JSONObject json = executeSpec(request, false);
        // Returns an empty string when the reply has no url key.
        return json.optString("url");
    }
}
