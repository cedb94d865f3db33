/*
 * Immutable reply holding result, ssid, pass_key, uzone and token strings. The constructor reads
 * them straight from a JSONObject, and parse only delegates to it.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Passkey extends YunData {
    @Expose
    @SerializedName("result")
    public final String result;

    @Expose
    @SerializedName("ssid")
    public final String ssid;

    @Expose
    @SerializedName("pass_key")
    public final String pass_key;

    @Expose
    @SerializedName("uzone")
    public final String uzone;

    @Expose
    @SerializedName("token")
    public final String token;

    public Passkey(JSONObject object) {
        super(object);
        // The object is also handed to the YunData constructor first. optString gives an empty
        // string for a missing key, so none of these fields is null.
        result = object.optString("result");
        ssid = object.optString("ssid");
        pass_key = object.optString("pass_key");
        uzone = object.optString("uzone");
        token = object.optString("token");
    }

    public static Passkey parse(JSONObject object) {
        return new Passkey(object);
    }
}
