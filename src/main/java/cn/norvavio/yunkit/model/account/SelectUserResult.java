/*
 * Parses an account-selection response into a phone value, an available auth-type string, and the
 * list of double-check type names copied in order from a JSON array.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserResult extends YunData {

    @Expose
    @SerializedName("phone")
    public String phone;
    @Expose
    @SerializedName("auth_type_avaliable")
    public String auth_type_avaliable;
    @Expose
    @SerializedName("double_check_types")
    public List<String> double_check_types;

    public SelectUserResult(JSONObject json) throws JSONException {
        super(json);
        // With null input all three fields stay null; otherwise double_check_types is always a
        // list, empty when the array is absent.
        if (json == null) {
            return;
        }
        phone = json.optString("phone");
        auth_type_avaliable = json.optString("auth_type_avaliable");
        double_check_types = new ArrayList<String>();
        JSONArray arr = json.optJSONArray("double_check_types");
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                double_check_types.add(arr.getString(i));
            }
        }
    }

    public static SelectUserResult fromJson(JSONObject json) throws JSONException {
        return new SelectUserResult(json);
    }
}
