/*
 * Holds a reply's msg and result strings; Gson fills them from the matching JSON keys named below.
 */
package cn.norvavio.yunkit.model.v5;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataResult extends YunData {
    @Expose
    @SerializedName("msg")
    public String msg;

    @Expose
    @SerializedName("result")
    public String result;
}
