/*
 * Parses a login-candidates response into a registration flag and a list of user entries. The
 * outer constructor reads the "login_users" array and builds one inner AuthedUser per element, in
 * array order. It then stores "need_register" as text, which isNeedRegister interprets. AuthedUser
 * is a non-static inner class, so each entry is created against the outer instance.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthedUsers extends YunData {
    @Expose
    @SerializedName("need_register")
    public String need_register;
    @Expose
    @SerializedName("login_users")
    public List<AuthedUser> login_users = new ArrayList<AuthedUser>();

    public AuthedUsers(JSONObject json) throws JSONException {
        super(json);
        // With null input the list stays empty and need_register stays null, so isNeedRegister
        // returns false.
        if (json == null) {
            return;
        }
        JSONArray arr = json.optJSONArray("login_users");
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                // getJSONObject throws JSONException if an element is not an object, which aborts
                // the whole parse.
                login_users.add(new AuthedUser(arr.getJSONObject(i)));
            }
        }
        need_register = json.optString("need_register");
    }

    public static AuthedUsers fromJson(JSONObject json) throws JSONException {
        return new AuthedUsers(json);
    }

    public boolean isNeedRegister() {
        // Only the text "true" in any letter case counts; a missing key gives "" from optString
        // and so false.
        return "true".equalsIgnoreCase(need_register);
    }

    public class AuthedUser extends YunData {
        @Expose
        @SerializedName("nickname")
        public String nickname;
        @Expose
        @SerializedName("userid")
        public String userid;
        @Expose
        @SerializedName("account")
        public String account;
        @Expose
        @SerializedName("company_name")
        public String company_name;
        @Expose
        @SerializedName("avatar_url")
        public String avatar_url;

        public AuthedUser(JSONObject json) {
            super(json);
            if (json == null) {
                return;
            }
            userid = json.optString("userid");
            account = json.optString("account");
            nickname = json.optString("nickname");
            company_name = json.optString("company_name");
            avatar_url = json.optString("avatar_url");
        }
    }
}
