/*
 * Bundles a user's exp, level and wealth counters with an optional Vip record. The JSON
 * constructor requires the three numbers and hands the "vip" object, if present, to Vip.fromJson.
 * toJsonObject writes the same keys back.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class VipInfo extends YunData {

    private static final long serialVersionUID = 2848690811173021102L;

    @Expose
    @SerializedName("exp")
    public final long exp;
    @Expose
    @SerializedName("level")
    public final long level;
    @Expose
    @SerializedName("vip")
    public final Vip vip;
    @Expose
    @SerializedName("wealth")
    public final long wealth;

    public VipInfo(Vip vip, long exp, long level, long wealth) {
        super(emptyJson);
        this.vip = vip;
        this.exp = exp;
        this.level = level;
        this.wealth = wealth;
    }

    public VipInfo(JSONObject json) throws JSONException {
        super(json);

        JSONObject vipMember = json.optJSONObject("vip");
        // getLong throws JSONException when any of exp, level or wealth is missing, while a
        // missing "vip" just leaves vip null.
        this.exp = json.getLong("exp");
        this.level = json.getLong("level");
        this.wealth = json.getLong("wealth");
        this.vip = vipMember != null ? Vip.fromJson(vipMember) : null;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        if (vip != null) {
            // The key is left out when vip is null, so parsing the output gives null again.
            json.put("vip", vip.toJsonObject());
        }
        json.put("exp", exp);
        json.put("level", level);
        json.put("wealth", wealth);
        return json;
    }
}
