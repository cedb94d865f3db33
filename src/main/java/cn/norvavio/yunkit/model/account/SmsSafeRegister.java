/*
 * Immutable reply model holding result, userid, the two session-id fields, access id, secret key
 * and login mode. The constructor reads each one from the JSON key of the same name, and parse
 * only delegates to it.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class SmsSafeRegister extends YunData {

    @Expose
    @SerializedName("result")
    public final String result;

    @Expose
    @SerializedName("userid")
    public final String userid;

    @Expose
    @SerializedName("wps_sid")
    public final String wps_sid;

    @Expose
    @SerializedName("wps_sids")
    public final String wps_sids;

    @Expose
    @SerializedName("accessid")
    public final String accessid;

    @Expose
    @SerializedName("secretkey")
    public final String secretkey;

    @Expose
    @SerializedName("loginmode")
    public final String loginmode;

    /**
     * The object is passed to the YunData constructor before the fields are read. optString turns
     * a missing key into an empty string, so a partial reply still builds without throwing.
     */
    public SmsSafeRegister(JSONObject object) {
        super(object);
        result = object.optString("result");
        userid = object.optString("userid");
        wps_sid = object.optString("wps_sid");
        wps_sids = object.optString("wps_sids");
        accessid = object.optString("accessid");
        secretkey = object.optString("secretkey");
        loginmode = object.optString("loginmode");
    }

    public static SmsSafeRegister parse(JSONObject object) {
        return new SmsSafeRegister(object);
    }
}
