/*
 * Fetches the current user's profile. The session id goes in a WPS-Sid header, and the reply is
 * mapped to UserProfile through createYunData.
 */
package cn.norvavio.yunkit.api.account;

import app.account.request2.BaseRequest;
import net.jalvovia.HttpRequest;
import net.jalvovia.RequestBody2;
import cn.norvavio.yunkit.exception.YunJsonException;
import cn.norvavio.yunkit.model.account.UserProfile;
import cn.norvavio.yunkit.model.session.SignKeyPair;

import org.json.JSONObject;

public class AccountQueryApi extends AccountApiBase {
    /**
     * A SignKeyPair built from two empty strings whose sign method leaves the request and body
     * untouched.
     */
    public static class EmptyKeyPair extends SignKeyPair {
        public EmptyKeyPair() {
            super("", "");
        }

        @Override
        public void sign(HttpRequest httpRequest, RequestBody2 requestBody, String wpsSid) {
        }
    }

    static {
        // the instance is created and not kept
        new EmptyKeyPair();
    }

    public UserProfile getUserProfile(String xsid) throws YunJsonException {
        BaseRequest request = createRequest(0);
        // The attrs=profile query is written into the path string itself rather than added with
        // putQuery.
        request.appendPath("/api/v3/mine?attrs=profile");
        request.putHeader("WPS-Sid", xsid);
        JSONObject json = executeSpec(request, true);
        return createYunData(UserProfile.class, json);
    }
}
