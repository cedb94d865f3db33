/*
 * Builds the SDK's predefined events: event names and start-type codes as constants, plus static
 * factories that fill an EventParcel.Builder with the parameters each event carries. App start,
 * special start, app end, device registration and page view return a single parcel. The exception
 * and app-list helpers return EventRecords for the producer. Exception records are converted field
 * by field, and their event time is restored from stored extend data. The start, special start and
 * end events read the main process id from preferences and use an empty string when none is
 * stored.
 */
package com.velberia.support.stat.logic.event;

import android.content.Context;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.StatConfig;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.config.OnetimeCache;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.logic.model.ExceptionRecord;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.DateUtil;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Events Name Constract
 * </p>
 *
 */
public class EventPredefine {

    /**
     * app start
     */
    public static final String EN_APP_START = "_app_start";

    /**
     * app start special
     */
    public static final String EN_APP_START_SPECIAL = "_app_start_special";

    /**
     * app register(must)
     */
    public static final String EN_DEVICE_REGISTRY = "_device_registry";

    /**
     * app exception
     */
    public static final String EN_EXCEPTION = "_exception_log";

    /**
     * page view
     */
    public static final String EN_PAGE_VIEW = "_page_view";

    /**
     * app end
     */
    public static final String EN_APP_END = "_app_end";

    /**
     * apps info
     */
    public static final String EN_APPS = "_apps";


    /**
     * start type customize
     */
    public static final int START_TYPE_CUSTOMIZE = 2;

    /**
     * start type session
     */
    public static final int START_TYPE_SESSION = 1;

    /**
     * start type other
     */
    public static final int START_TYPE_OTHER = 3;

    /**
     * app start
     * <p/>
     * <p>
     * 1.start_type = 客户定义的启动类型；（int类型）
     * 2.is_first_time = 是否第一次初始化服务（通常默认为false，客户自定义开启服务时为true）（boolean类型）
     * 3.resume_from_background = 是否从后台切换到前台（boolean类型）
     * </p>
     */
    public static EventParcel eventAppStart(boolean isFirstTime, int startType, boolean resumeFromBackground) {
        // The parcel is built with sendTimely true, so once consumed it skips the day and gap
        // rules in EventConsumerImpl and is sent when the network is available.
        String pId = PreUtils.getString("stat_main_process_id", "");
        return new EventParcel.Builder()
                .eventName(EN_APP_START)
                .sendTimely(true)
                .eventParam("process_id", pId)
                .eventParam("is_first_time", String.valueOf(isFirstTime))
                .eventParam("start_type", String.valueOf(startType))
                .eventParam("resume_from_background", String.valueOf(resumeFromBackground))
                .build();
    }

    /**
     * This carries the same parameters as eventAppStart, plus launch details from OnetimeCache and
     * the authorization status. It is not timely, so it waits for the regular send rules unless
     * dynamic config marks it timely.
     */
    public static EventParcel eventAppStartSpecial(boolean isFirstTime, int startType, boolean resumeFromBackground) {
        String pId = PreUtils.getString("stat_main_process_id", "");
        return new EventParcel.Builder()
                .eventName(EN_APP_START_SPECIAL)
                .sendTimely(false)
                .eventParam("process_id", pId)
                .eventParam("is_first_time", String.valueOf(isFirstTime))
                .eventParam("start_type", String.valueOf(startType))
                .eventParam("resume_from_background", String.valueOf(resumeFromBackground))
                .eventParam("component_type", OnetimeCache.getComponentType())
                .eventParam("referrer", OnetimeCache.getReferrer())
                .eventParam("start_class", OnetimeCache.getStartClass())
                .eventParam("status", Utils.getAuthorizationStatus())
                .build();
    }

    /**
     * app end
     * <p/>
     * <p>
     * 1.start_type : app的启动类型；（int类型）
     * 2.use_duration: 此次app启动的使用时长(单位:毫秒)；
     * </p>
     */
    public static EventParcel eventAppEnd(long usedDuration) {
        // The start type sent here is always START_TYPE_SESSION, whatever type the start event
        // used.
        String pId = PreUtils.getString("stat_main_process_id", "");
        return new EventParcel.Builder()
                .eventName(EN_APP_END)
                .eventParam("process_id", pId)
                .eventParam("start_type", String.valueOf(START_TYPE_SESSION))
                .eventParam("use_duration", String.valueOf(usedDuration))
                .build();
    }

    /**
     * exception
     */
    public static List<EventRecord> eventExceptions(List<ExceptionRecord> exceptionRecords) {
        // Null or empty input gives an empty list, never null.
        List<EventRecord> eventRecordList = new ArrayList<EventRecord>();
        for (int i = 0, len = ((exceptionRecords == null) ? 0 : exceptionRecords.size()); i < len; ++i) {
            EventParcel.Builder builder = new EventParcel.Builder();
            builder.eventName(EN_EXCEPTION);
            ExceptionRecord exceptionRecord = exceptionRecords.get(i);
            builder.eventParam("excpt_key", exceptionRecord.mExceptionKey);
            builder.eventParam("excpt_count", exceptionRecord.mExceptionCount);
            builder.eventParam("excpt_stack", exceptionRecord.mExceptionStack);
            builder.eventParam("excpt_first_time", exceptionRecord.mExceptionFirstTime);
            builder.eventParam("excpt_current_time", exceptionRecord.mExceptionCurrentTime);
            // The extend data is JSON with index, local time and server time. getLong throws for a
            // missing or non-numeric key before anything is added, so all three are added or none
            // are, and a bad string only prints the stack trace.
            if (!Utils.isEmpty(exceptionRecord.mExceptionExtend)) {
                try {
                    JSONObject jsonObject = new JSONObject(exceptionRecord.mExceptionExtend);
                    long index = jsonObject.getLong("_event_index");
                    long time = jsonObject.getLong("_local_time");
                    long stime = jsonObject.getLong("_server_time");
                    builder.eventParam("_event_index", index);
                    builder.eventParam("_local_time", time);
                    builder.eventParam("_server_time", stime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            EventRecord _eventRecord = EventRecord.wrapToEventParcel(builder.build());
            // When _local_time is present, it becomes the record's event time and is removed from
            // the parameters. Long.valueOf on its string form accepts whatever numeric type the
            // wrap stored. Without it, the first occurrence time is used.
            if (_eventRecord.mOriginParams.containsKey("_local_time")) {
                _eventRecord.mEventTime = Long.valueOf(_eventRecord.mOriginParams.get("_local_time").toString());
                _eventRecord.mOriginParams.remove("_local_time");
            } else {
                _eventRecord.mEventTime = exceptionRecord.mExceptionFirstTime;
            }
            eventRecordList.add(_eventRecord);
        }
        return eventRecordList;
    }

    /**
     * device register(must)
     */
    public static EventParcel eventDeviceRegistry() {
        // Returns null before the configuration is set, so callers must check before producing.
        StatConfig statConfig = FrequentAgent.mConf;
        if (statConfig == null) {
            return null;
        }
        Context context = statConfig.getContext();
        // imei and mac are always empty strings, and device_id carries the Android ID.
        return new EventParcel.Builder()
                .eventName(EN_DEVICE_REGISTRY)
                .eventParam("imei", "")
                .eventParam("mac", "")
                .eventParam("device_id", AndroidUtils.getAndroidId(context))
                .eventParam("brand", AndroidUtils.getBrand())
                .eventParam("os", "android")
                .eventParam("os_ver", AndroidUtils.getOsVersion())
                .eventParam("model", AndroidUtils.getModel())
                .eventParam("manufacture", AndroidUtils.getManufacturer())
                .eventParam("screen", AndroidUtils.getScreenSize(context))
                .eventParam("cpu", AndroidUtils.getCpuABI())
                .build();
    }

    /**
     * page view
     */
    public static EventParcel eventPageView(String title, String currentUrl, String refer, long loadTime, long useTime) {
        // The two times are converted to strings, while title, refer and url are passed as given.
        return new EventParcel.Builder()
                .eventName(EN_PAGE_VIEW)
                .sendTimely(false)
                .eventParam("title", title)
                .eventParam("refer", refer)
                .eventParam("url", currentUrl)
                .eventParam("load_time", String.valueOf(loadTime))
                .eventParam("use_time", String.valueOf(useTime))
                .build();
    }

    /**
     * Makes one record per map, named keyName, with every map entry as a parameter; null input
     * gives an empty list.
     */
    private static List<EventRecord> eventRecords(List<Map<String, String>> listValues, String keyName) {
        List<EventRecord> eventRecordList = new ArrayList<EventRecord>();
        for (int i = 0, len = (listValues == null) ? 0 : listValues.size(); i < len; ++i) {
            EventParcel.Builder builder = new EventParcel.Builder().eventName(keyName);
            Map<String, String> value = listValues.get(i);
            for (Map.Entry<String, String> entry : value.entrySet()) {
                builder.eventParam(entry.getKey(), entry.getValue());
            }
            eventRecordList.add(EventRecord.wrapToEventParcel(builder.build()));
        }
        return eventRecordList;
    }

    /**
     * Yields one _apps record per app map, unlike eventApps.
     */
    public static List<EventRecord> eventAppList(List<Map<String, String>> listValues) {
        return eventRecords(listValues, EN_APPS);
    }

    //构造短事件
    public static EventRecord eventApps(List<Map<String, String>> listValues) {
        // Puts the whole list under a single app_list parameter. If app_list is configured for
        // encryption, the producer's encryptList encrypts each map's values and keeps the keys.
        return EventRecord.wrapToEventParcel(new EventParcel.Builder().eventName(EN_APPS).eventParam("app_list", listValues).build());
    }

    private static String formatEventTime(long time) {
        return DateUtil.format(time, DateUtil.Format.YMD_HH_MM_SS_SSS_Z);
    }
}
