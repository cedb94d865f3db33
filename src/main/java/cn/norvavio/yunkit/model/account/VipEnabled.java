/*
 * One enabled membership entry (member id, expiry and name) with conversions to and from JSON.
 * fromJsonArray builds a list from an array in index order, and Vip uses it to fill its enabled
 * list.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipEnabled extends YunData {

    private static final long serialVersionUID = 2848690811173021102L;

    @Expose
    @SerializedName("memberid")
    public final long memberid;
    @Expose
    @SerializedName("expire_time")
    public final long expire_time;
    @Expose
    @SerializedName("name")
    public final String name;

    public VipEnabled(long memberid, long expire_time, String name) {
        super(emptyJson);
        this.memberid = memberid;
        this.expire_time = expire_time;
        this.name = name;
    }

    public VipEnabled(JSONObject json) {
        super(json);

        // The opt reads mean missing keys give 0 or "" rather than errors, so any JSON object
        // yields an entry.
        this.memberid = json.optLong("memberid");
        this.expire_time = json.optLong("expire_time");
        this.name = json.optString("name");
    }

    private static VipEnabled fromJsonObject(JSONObject json) {
        return new VipEnabled(json);
    }

    public static ArrayList<VipEnabled> fromJsonArray(JSONArray array) throws JSONException {
        // The list is sized to the array length up front, since exactly one entry is added per
        // element.
        ArrayList<VipEnabled> vips = new ArrayList<VipEnabled>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException for a non-object element, which stops building
            // the whole list.
            vips.add(fromJsonObject(array.getJSONObject(i)));
        }

        return vips;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("memberid", memberid);
            json.put("expire_time", expire_time);
            json.put("name", name);
        } catch (JSONException e) {
            return null;
        }

        return json;
    }

    @Override
    public String toString() {
        // Formats all three fields, e.g. VipEnabled [memberid=3, expire_time=100, name=gold].
        return "VipEnabled [memberid=" + memberid + ", expire_time="
                + expire_time + ", name=" + name + "]";
    }
}
