/*
 * Builds the per-crash section of a report: crash time, analysis type and branch, the BusCommon
 * summary, and a list that holds one device-content map. create keeps the raw type for BusCommon
 * but may replace the analysis type and branch through ApiTypeMapping.
 */
package cn.norvavio.apm.common.data;

import android.content.Context;

import support.ApiTypeMapping;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BusInfo {
    // crash type
    public static final int ANALY_JAVA_CRASH = 5;

    @SerializedName("_analy_type")
    @Expose
    public int analyzeType = ANALY_JAVA_CRASH;
    @SerializedName("_analy_branch")
    @Expose
    public int analyzeBranch = -1;
    @SerializedName("_ct")
    @Expose
    public long crashTime = Calendar.getInstance().getTimeInMillis();

    @Expose
    @SerializedName("common_info")
    public BusCommon commonInfo;
    @Expose
    public List<HashMap<String, String>> contents = new ArrayList<>();

    public static BusInfo create(Context context, int type, String abiType, String activePage, HashMap<String, String> contentMap) {
        BusInfo info = new BusInfo();

        // Built from the raw type before any remapping, so crash_type and crash_name keep the
        // caller's value even when _analy_type changes.
        info.commonInfo = BusCommon.create(type);

        // 存在映射时改用映射后的类型与分支
        ApiTypeBean bean = ApiTypeMapping.apiTypeMap.get(type);
        // With no mapping, the branch stays -1 and the raw type is used. A bean built from (7, 2)
        // gives branch 2 and type 5.
        if (bean != null) {
            info.analyzeBranch = bean.typeBranch;
            type = bean.type;
        }
        info.analyzeType = type;

        HashMap<String, String> content = BusContent.create(context, abiType, activePage, contentMap);
        // Each create call adds exactly one map.
        info.contents.add(content);

        return info;
    }

    @Override
    public String toString() {
        return "{" +
                "_analy_type=" + analyzeType +
                ", _crash_time=" + crashTime +
                ", common_info=" + commonInfo.toString() +
                ", contents=" + Arrays.toString(contents.toArray()) +
                '}';
    }
}
