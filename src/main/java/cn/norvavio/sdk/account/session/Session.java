/*
 * Keeps the wps_sid and userid from a login response. Both fromJson overloads read the same four
 * keys, one from the app's JsonObjectWrapper and one from org.json.JSONObject, and pass them all
 * to the constructor.
 */
package cn.norvavio.sdk.account.session;

import cn.norvavio.util.json.JsonObjectWrapper;

import java.io.Serializable;

public class Session implements Serializable {

    private static final long serialVersionUID = -2847971952169982026L;
    private String mWpsSid;
    private String mUserId;

    public Session(String accessId, String secretKey, String wpsSid, String userId) {
        this.mWpsSid = wpsSid;
        this.mUserId = userId;
    }

    public static Session fromJson(JsonObjectWrapper obj) {
        String accessId = obj.optString("accessid");
        String secretKey = obj.optString("secretkey");
        String wpsSid = obj.optString("wps_sid");
        String userId = obj.optString("userid");
        return new Session(accessId, secretKey, wpsSid, userId);
    }

    public static Session fromJson(org.json.JSONObject obj) {
        // org.json optString returns an empty string for a missing key, so an absent field gives
        // "" rather than null.
        return new Session(obj.optString("accessid"), obj.optString("secretkey"), obj.optString("wps_sid"),
                obj.optString("userid"));
    }

    public String getUserId() {
        return mUserId;
    }

    public String getWpsSid() {
        return mWpsSid;
    }
}
