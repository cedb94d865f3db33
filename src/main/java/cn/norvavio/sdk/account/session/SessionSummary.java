/*
 * Reads five string fields from a login JSON object with optString; the constructor keeps only
 * userid, exposed as userId.
 */
package cn.norvavio.sdk.account.session;

import cn.norvavio.util.json.JsonObjectWrapper;

public class SessionSummary {

    public final String userId;

    public SessionSummary(String accessId, String loginMode, String secretKey, String userId, String wpsSid) {
        this.userId = userId;
    }

    public static SessionSummary fromJson(JsonObjectWrapper obj) {
        String accessId = obj.optString("accessid");
        String loginMode = obj.optString("loginmode");
        String secretKey = obj.optString("secretkey");
        String userId = obj.optString("userid");
        String wpsSid = obj.optString("wps_sid");
        return new SessionSummary(accessId, loginMode, secretKey, userId, wpsSid);
    }
}
