/*
 * Builds a TimeInfo from a JSON object by reading its "time" key as a long.
 */
package app.sts;

import cn.norvavio.util.json.JsonObjectWrapper;

public class TimeInfo {
    public void setTime(long time) {

    }

    public static TimeInfo fromJson(JsonObjectWrapper json) {
        TimeInfo timeInfo = new TimeInfo();
        long time = json.optLong("time");
        timeInfo.setTime(time);
        return timeInfo;
    }
}
