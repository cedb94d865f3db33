/*
 * Describes a user's VIP membership: expiry, member id, ad flag, name and an optional list of
 * enabled memberships parsed by VipEnabled.fromJsonArray. The JSON form stores the ad flag as an
 * integer. The constructor turns that integer into a boolean, and toJsonObject turns it back into
 * 1 or 0.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vip extends YunData {

    private static final long serialVersionUID = 6235096065524954304L;

    @Expose
    @SerializedName("expire_time")
    public final long expire_time;
    @Expose
    @SerializedName("memberid")
    public final long memberid;
    @Expose
    @SerializedName("has_ad")
    public final boolean has_ad;
    @Expose
    @SerializedName("name")
    public final String name;
    @Expose
    @SerializedName("enabled")
    public final ArrayList<VipEnabled> enabled;

    public Vip(long expire_time, long memberid, boolean ad, String name, ArrayList<VipEnabled> enabled) {
        super(emptyJson);
        this.expire_time = expire_time;
        this.memberid = memberid;
        this.has_ad = ad;
        this.name = name;
        this.enabled = enabled;
    }

    public Vip(JSONObject json) throws JSONException {
        super(json);

        this.expire_time = json.optLong("expire_time");
        this.memberid = json.optLong("memberid");
        // Only the integer 1 counts as true; 0, 2 or a missing key all give false.
        this.has_ad = json.optInt("has_ad") == 1;
        this.name = json.optString("name");
        JSONArray arr = json.optJSONArray("enabled");
        // enabled stays null, not empty, when the array is absent. toJsonObject then leaves the
        // key out, so a round trip keeps the null.
        this.enabled = arr != null ? VipEnabled.fromJsonArray(arr) : null;
    }

    public static Vip fromJson(JSONObject json) throws JSONException {
        return new Vip(json);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("expire_time", expire_time);
            json.put("memberid", memberid);
            // Written as 1 or 0 so that the constructor's "== 1" test reads it back unchanged.
            json.put("has_ad", has_ad ? 1 : 0);
            json.put("name", name);
            if (enabled != null) {
                JSONArray arr = new JSONArray();
                for (VipEnabled vip : enabled) {
                    arr.put(vip.toJsonObject());
                }
                json.put("enabled", arr);
            }
        } catch (JSONException e) {
            // On JSONException the whole object becomes null rather than a partial result.
            return null;
        }
        return json;
    }
}
