/*
 * Holds the quota limits for one membership level. The level comes from the caller, not from the
 * JSON. The five limits are read from server key names such as "user_space", which differ from the
 * Gson names. toJsonObject writes those same server keys plus "level", which lets
 * MemberPrivilegeInfos read the level back when restoring from its own output.
 */
package cn.norvavio.yunkit.model.account;

import app.logging.LoggerProvider;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPrivilegeInfo extends YunData {

    private static final long serialVersionUID = -2708519208620577777L;

    @Expose
    @SerializedName("level")
    public final long level;
    @Expose
    @SerializedName("space")
    public final long space;
    @Expose
    @SerializedName("sizeLimit")
    public final long sizeLimit;
    @Expose
    @SerializedName("memberNumLimit")
    public final long memberNumLimit;
    @Expose
    @SerializedName("userGroupNumLimit")
    public final long userGroupNumLimit;
    @Expose
    @SerializedName("corpGroupNumLimit")
    public final long corpGroupNumLimit;

    public MemberPrivilegeInfo(long level, long space, long sizeLimit, long memberNumLimit,
                               long userGroupNumLimit, long corpGroupNumLimit) {
        this.level = level;
        this.space = space;
        this.sizeLimit = sizeLimit;
        this.memberNumLimit = memberNumLimit;
        this.userGroupNumLimit = userGroupNumLimit;
        this.corpGroupNumLimit = corpGroupNumLimit;
    }

    /**
     * Each getLong throws JSONException when its key is missing or not numeric, so all five limits
     * are required.
     */
    public MemberPrivilegeInfo(long level, JSONObject json) throws JSONException {
        super(json);

        this.level = level;
        space = json.getLong("user_space");
        sizeLimit = json.getLong("file_size_limit");
        memberNumLimit = json.getLong("group_member_num");
        userGroupNumLimit = json.getLong("user_free_group_num");
        corpGroupNumLimit = json.getLong("corp_free_group_num");
    }

    public static MemberPrivilegeInfo fromJson(long level, JSONObject json) throws JSONException {
        // A null object yields null rather than an exception, which lets MemberPrivilegeInfos
        // leave an absent level as a null field.
        if (json == null) {
            return null;
        }
        return new MemberPrivilegeInfo(level, json);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("level", level);
            json.put("user_space", space);
            json.put("file_size_limit", sizeLimit);
            json.put("group_member_num", memberNumLimit);
            json.put("user_free_group_num", userGroupNumLimit);
            json.put("corp_free_group_num", corpGroupNumLimit);
        } catch (JSONException e) {
            // Errors are logged and null is returned, so callers embedding this object must accept
            // a null result.
            LoggerProvider.getLogger().error(e, "can not convert to json object.");
            return null;
        }
        return json;
    }
}
