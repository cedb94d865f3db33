/*
 * Immutable storage usage figures: used, available and total. They are built either from values or
 * from a JSON object in which all three keys are required. toJsonObject writes the same three
 * keys, so its output parses back through the JSON constructor.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceInfo extends YunData {

    private static final long serialVersionUID = -5388601472723987550L;

    @Expose
    @SerializedName("used")
    public final long used;
    @Expose
    @SerializedName("available")
    public final long available;
    @Expose
    @SerializedName("total")
    public final long total;

    public SpaceInfo(long used, long available, long total) {
        super(emptyJson);
        this.used = used;
        this.available = available;
        this.total = total;
    }

    public SpaceInfo(JSONObject json) throws JSONException {
        super(json);

        // getLong throws JSONException when a key is missing or not numeric, unlike the opt reads
        // used elsewhere.
        this.used = json.getLong("used");
        this.available = json.getLong("available");
        this.total = json.getLong("total");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("used", used);
        json.put("available", available);
        json.put("total", total);

        return json;
    }
}
