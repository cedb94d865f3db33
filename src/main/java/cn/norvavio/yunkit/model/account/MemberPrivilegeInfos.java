/*
 * Groups the privilege limits for the user's current level, the next level and level 40. One
 * constructor picks entries from a server map keyed by level number. Another restores the trio
 * from the layout toJsonObject writes, where each entry carries its own "level". Any entry may be
 * null when its source object is missing.
 */
package cn.norvavio.yunkit.model.account;

import app.logging.LoggerProvider;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPrivilegeInfos extends YunData {

    private static final long serialVersionUID = -1898681823925655671L;

    @Expose
    @SerializedName("mCurrentInfo")
    public final MemberPrivilegeInfo mCurrentInfo;
    @Expose
    @SerializedName("mNextLevelInfo")
    public final MemberPrivilegeInfo mNextLevelInfo;
    @Expose
    @SerializedName("mTopLevelInfo")
    public final MemberPrivilegeInfo mTopLevelInfo;

    public MemberPrivilegeInfos(MemberPrivilegeInfo mCurrentInfo, MemberPrivilegeInfo mNextLevelInfo, MemberPrivilegeInfo mTopLevelInfo) {
        this.mCurrentInfo = mCurrentInfo;
        this.mNextLevelInfo = mNextLevelInfo;
        this.mTopLevelInfo = mTopLevelInfo;
    }

    public MemberPrivilegeInfos(long currentLevel, JSONObject json) throws JSONException {
        super();
        // Levels below 20 step to 20, and any level of 20 or more takes 40; for example 5 gives
        // 20, and both 20 and 45 give 40.
        long nextLevel = 20L;
        if (currentLevel >= 20L) {
            nextLevel = 40L;
        } else if (currentLevel >= 40L) {
            nextLevel = currentLevel;
        }

        // Keys are the decimal level text, so level 20 reads the "20" entry; a missing key gives
        // null for that entry.
        this.mCurrentInfo = MemberPrivilegeInfo.fromJson(currentLevel, json.optJSONObject(String.valueOf(currentLevel)));
        this.mNextLevelInfo = MemberPrivilegeInfo.fromJson(nextLevel, json.optJSONObject(String.valueOf(nextLevel)));
        this.mTopLevelInfo = MemberPrivilegeInfo.fromJson(40L, json.optJSONObject(String.valueOf(40L)));
    }

    public MemberPrivilegeInfos(JSONObject json) throws JSONException {
        super(json);

        // Reads the layout written by toJsonObject, where each nested object has "level" besides
        // the limit keys.
        JSONObject json1 = json.optJSONObject("mCurrentInfo");
        JSONObject json2 = json.optJSONObject("mNextLevelInfo");
        JSONObject json3 = json.optJSONObject("mTopLevelInfo");

        if (json1 != null) {
            // getLong("level") throws JSONException if a present entry lacks its level.
            this.mCurrentInfo = MemberPrivilegeInfo.fromJson(json1.getLong("level"), json1);
        } else {
            this.mCurrentInfo = null;
        }

        if (json2 != null) {
            this.mNextLevelInfo = MemberPrivilegeInfo.fromJson(json2.getLong("level"), json2);
        } else {
            this.mNextLevelInfo = null;
        }

        if (json3 != null) {
            this.mTopLevelInfo = MemberPrivilegeInfo.fromJson(json3.getLong("level"), json3);
        } else {
            this.mTopLevelInfo = null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Null entries are left out, so restoring through the JSONObject constructor gives
            // null for them again.
            if (mCurrentInfo != null) {
                json.put("mCurrentInfo", mCurrentInfo.toJsonObject());
            }
            if (mNextLevelInfo != null) {
                json.put("mNextLevelInfo", mNextLevelInfo.toJsonObject());
            }
            if (mTopLevelInfo != null) {
                json.put("mTopLevelInfo", mTopLevelInfo.toJsonObject());
            }
        } catch (JSONException e) {
            LoggerProvider.getLogger().error(e, "can not convert to json object.");
            return null;
        }
        return json;
    }
}
