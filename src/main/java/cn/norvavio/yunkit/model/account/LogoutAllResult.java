/*
 * Holds the result string of a log-out-all reply.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class LogoutAllResult extends YunData {

    @Expose
    @SerializedName("result")
    public String result;

    /**
     * Reads result directly with org.json instead of Gson; a missing key gives an empty string,
     * not null.
     */
    public static LogoutAllResult parse(JSONObject data) {
        LogoutAllResult logoutResult = new LogoutAllResult();
        logoutResult.result = data.optString("result");
        return logoutResult;
    }
}
