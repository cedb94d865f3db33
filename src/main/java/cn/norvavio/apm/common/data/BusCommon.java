/*
 * Summarizes the crash category within a report: a numeric crash type, a readable name derived
 * from it, and an id and reason that start empty. create sets the name from the type.
 */
package cn.norvavio.apm.common.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BusCommon {
    @Expose
    @SerializedName("crash_type")
    public int crashType = 5;
    @Expose
    @SerializedName("crash_id")
    public String crashId = "";
    @Expose
    @SerializedName("crash_name")
    public String crashName;
    @Expose
    @SerializedName("crash_reason")
    public String crashReason = "";

    public static BusCommon create(int crashType) {
        BusCommon common = new BusCommon();
        common.crashType = crashType;

        common.crashName = getCrashNameByType(crashType);
        return common;
    }

    /**
     * 5, 6 and 4 map to the Java, native and ANR names. Any other value, such as 7, gives
     * "unknown".
     */
    private static String getCrashNameByType(int crashType) {
        switch (crashType) {
            case 5:
                return "javaCrash";
            case 6:
                return "nativeCrash";
            case 4:
                return "anrCrash";
            default:
                return "unknown";
        }
    }

    @Override
    public String toString() {
        return "{" +
                "crash_type=" + crashType +
                ", crash_id='" + crashId + '\'' +
                ", crash_name='" + crashName + '\'' +
                ", crash_reason='" + crashReason + '\'' +
                '}';
    }
}
