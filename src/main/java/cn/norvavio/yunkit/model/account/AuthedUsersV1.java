/*
 * Holds the server's account-list reply: top-level login rules and flags, plus a list of users
 * with company and session details for each. parse turns a JSONObject into this model through
 * Gson. Only fields marked @Expose are filled, and each one is mapped from the JSON key named in
 * its @SerializedName.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONObject;

public class AuthedUsersV1 extends YunData {

    @Expose
    @SerializedName("result")
    public String result;
    @Expose
    @SerializedName("msg")
    public String msg;
    @Expose
    @SerializedName("reason")
    public String reason;
    @Expose
    @SerializedName("auth_type")
    public String authType;
    @Expose
    @SerializedName("select_rule")
    public String selectRule;
    @Expose
    @SerializedName("is_email_register")
    public boolean isEmailRegister;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("in_plus_whitelist")
    public boolean inPlusWhitelist;
    /**
     * If the key is absent from the JSON, a primitive field keeps its default of zero or false.
     */
    @Expose
    @SerializedName("login_account_num_limit")
    public int loginAccountNumLimit;
    @Expose
    @SerializedName(("is_all_login"))
    public boolean isAllLogin;
    @Expose
    @SerializedName("need_register")
    public boolean needRegister;
    /**
     * Null when the reply has no users key, because the field has no initializer for Gson to keep.
     */
    @Expose
    @SerializedName("users")
    public List<User> users;

    public static class User extends YunData {
        @Expose
        @SerializedName("avatar_url")
        public String avatarUrl;
        @Expose
        @SerializedName("nickname")
        public String nickname;
        @Expose
        @SerializedName("userid")
        public String userid;
        @Expose
        @SerializedName("is_current")
        public boolean isCurrent;
        @Expose
        @SerializedName("company_id")
        public long companyId;
        @Expose
        @SerializedName("company_name")
        public String companyName;
        @Expose
        @SerializedName("company_logo")
        public String companyLogo;
        @Expose
        @SerializedName("is_company_account")
        public boolean isCompanyAccount;
        @Expose
        @SerializedName("loginmode")
        public String loginMode;
        @Expose
        @SerializedName("need_tfa")
        public boolean needTfa;
        @Expose
        @SerializedName("is_login")
        public boolean isLogin;
        /**
         * Boxed, so an absent status stays null and can be told apart from zero, unlike
         * sessionStatus below.
         */
        @Expose
        @SerializedName("status")
        public Integer status;
        @Expose
        @SerializedName("reason")
        public String reason;
        @Expose
        @SerializedName("logout_reason")
        public String logoutReason;
        @Expose
        @SerializedName("session_status")
        public int sessionStatus;
    }

    public static AuthedUsersV1 parse(JSONObject data) {
        // Goes through text because Gson reads JSON strings, not org.json objects; a new Gson is
        // built on every call.
        String json = data.toString();
        // This exclusion also covers inherited fields, so an unannotated field from YunData would
        // not be filled.
        GsonBuilder gsonB = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        Gson mGson = gsonB.create();
        return mGson.fromJson(json, AuthedUsersV1.class);
    }
}
