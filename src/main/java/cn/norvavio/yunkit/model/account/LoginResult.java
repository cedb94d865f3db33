/*
 * Parses a login response holding a password-change marker and an optional nested session, handing
 * the session object to Session.fromJson.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;
import cn.norvavio.sdk.account.session.Session;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends YunData {

    @Expose
    @SerializedName("changepwd")
    public String changepwd;
    @Expose
    @SerializedName("session")
    public Session session;

    public LoginResult(JSONObject json) {
        super(json);
        if (json == null) {
            return;
        }
        changepwd = json.optString("changepwd");
        // session stays null when the key is absent or not an object, while changepwd falls back
        // to "" from optString.
        JSONObject jsonSession = json.optJSONObject("session");
        if (jsonSession != null) {
            session = Session.fromJson(jsonSession);
        }
    }

    public static LoginResult fromJson(JSONObject json) throws JSONException {
        return new LoginResult(json);
    }
}
