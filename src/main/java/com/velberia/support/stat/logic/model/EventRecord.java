/*
 * Represents one analytics event with its parameter map, and converts that map to JSON for storage
 * and back again. Parameter values are kept in three shapes: plain strings, maps of strings, and
 * lists of such maps. getJsonParam writes those shapes into a JSONObject, and transOriginParams
 * reads a JSON string back into the same shapes, each using a pair of private helpers. Records
 * order by the numeric _event_index parameter. The constructor stamps the app version read from
 * the FrequentAgent configuration.
 */
package com.velberia.support.stat.logic.model;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.EventType;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础事件
 */
public class EventRecord implements Comparable<EventRecord> {
    //常规事件
    public String mEventName;
    public long mEventTime;
    public EventType mEventType = EventType.GENERAL;
    public Map<String, Object> mOriginParams;

    //流量事件
    @Deprecated
    public List<Long> mFlowTimes;

    //数据库
    public int mEventId;

    //扩展
    public String mSessionId;
    public String mEventLogicId;
    public boolean mSendTimely;
    public String mAppVersion;
    /**
     * Filled from the event_count column by EventCountDao. The general and flow reads leave it at
     * zero.
     */
    public int mEventCount;

    public EventRecord() {
        // When FrequentAgent.mConf is null, a null context is passed to getVersionName. The empty
        // map created here is replaced when wrapToEventParcel or a DAO read assigns mOriginParams.
        mAppVersion = AndroidUtils.getVersionName(FrequentAgent.mConf == null ? null : FrequentAgent.mConf.getContext());
        mOriginParams = new HashMap<>();
    }

    /**
     * 转换参数对象列表
     */
    private List<Map<String, String>> parseToList(JSONArray array) {
        // Elements that are not JSON objects come back null from optJSONObject, parse to an empty
        // map and are skipped, and so are empty objects. For example, [{"a":"1"}, 5, {}] yields a
        // one-element list.
        List<Map<String, String>> list = new ArrayList<>();
        if (array != null && array.length() > 0) {
            final int LENGTH = array.length();
            for (int i = 0; i < LENGTH; i++) {
                Map<String, String> params = parseToMap(array.optJSONObject(i));
                if (!Utils.isEmpty(params)) {
                    list.add(params);
                }
            }
        }
        return list;
    }

    /**
     * 转换参数对象
     */
    private Map<String, String> parseToMap(JSONObject object) {
        // Every value is flattened to its string form by optString. So {"n":3,"o":{"x":1}} becomes
        // n -> "3" and o -> "{\"x\":1}".
        Map<String, String> params = new HashMap<>();
        if (object != null) {
            Iterator<String> iter = object.keys();
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                params.put(key, object.optString(key));
            }
        }
        return params;
    }

    /**
     * 转换列表参数
     */
    private JSONArray transJSONArray(List<Map<String, String>> array) {
        // A null or empty element map makes transJSONObject return null and is left out, so the
        // array can be shorter than the list.
        JSONArray jsonArray = new JSONArray();
        JSONObject json;
        if (!Utils.isEmpty(array)) {
            for (Map<String, String> element : array) {
                json = transJSONObject(element);
                if (json != null) {
                    jsonArray.put(json);
                }
            }
        }
        return jsonArray;
    }

    /**
     * 转换参数对象
     */
    private JSONObject transJSONObject(Map<String, String> object) {
        // Returns null, not an empty object, for a null or empty map. A key that JSONObject.put
        // rejects is printed and skipped, and the remaining entries are still copied.
        if (!Utils.isEmpty(object)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : object.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }
        return null;
    }

    /**
     * 封装为EventRecord
     */
    public static EventRecord wrapToEventParcel(EventParcel eventParcel) {
        // The parcel's params map becomes this record's map, replacing the constructor's map, and
        // the _sv and _dw_p keys are then written into it. Time, session and logic id are left
        // unset here.
        EventRecord record = new EventRecord();
        record.mEventName = eventParcel.getEventName();
        record.mEventType = eventParcel.getEventType();
        record.mOriginParams = eventParcel.getParams();
        record.mOriginParams.put("_sv", "1.3.8");//SDK版本号
        record.mOriginParams.put("_dw_p", "1.0");
        return record;
    }

    @Override
    public int compareTo(EventRecord another) {
        // A record without _event_index counts as index 0. A present value is parsed from its
        // string form with Long.valueOf, which throws NumberFormatException on non-numeric text.
        // For example, "12" against a missing key gives 12 > 0, so this record returns 1 and sorts
        // after the other.
        long cur = 0;
        if (mOriginParams.containsKey("_event_index")) {
            cur = Long.valueOf(mOriginParams.get("_event_index").toString());
        }
        long postResult = 0;
        if (another.mOriginParams.containsKey("_event_index")) {
            postResult = Long.valueOf(another.mOriginParams.get("_event_index").toString());
        }
        if (cur > postResult) {
            return 1;
        } else if (cur < postResult) {
            return -1;
        } else {
            return 0;
        }
    }

    public JSONObject getJsonParam() {
        // Only String, List and Map values are written, so a value of any other type, such as a
        // Long, is dropped. An empty map value reaches put as null, which org.json treats as
        // removing the key.
        JSONObject jsonParam = new JSONObject();
        if (!Utils.isEmpty(mOriginParams)) {
            for (Map.Entry<String, Object> entry : mOriginParams.entrySet()) {
                try {
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        jsonParam.put(entry.getKey(), value);
                    } else if (value instanceof List) {
                        jsonParam.put(entry.getKey(), transJSONArray((List<Map<String, String>>) value));
                    } else if (value instanceof Map) {
                        jsonParam.put(entry.getKey(), transJSONObject((Map<String, String>) value));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonParam;
    }

    @Override
    public String toString() {
        return new StringBuilder(128).append("\n{\n")
                .append("evnetType = ").append(mEventType.getValue()).append("\n")
                .append("eventName = ").append(mEventName).append("\n")
                .append("eventTime = ").append(mEventTime).append("\n")
                .append("eventSession = ").append(mSessionId).append("\n")
                .append("eventId = ").append(mEventLogicId).append("\n")
                .append("eventSendTimely = ").append(mSendTimely).append("\n")
                .append("eventParams = [").append(mOriginParams == null ? "" : mOriginParams.toString()).append("]").append("\n")
                .append("}")
                .toString();
    }

    /**
     * 转换事件原始参数数组
     */
    public Map<String, Object> transOriginParams(String siteData) {
        // Input that fails to parse is printed and yields an empty map. Nested arrays and objects
        // are kept only when they are non-empty after conversion. For example,
        // {"a":"x","b":[],"c":{"k":1}} gives a -> "x" and c -> {k -> "1"}, and b is dropped.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(siteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();
            String key;
            Object value;
            while (iter.hasNext()) {
                key = iter.next();
                value = jsonObject.opt(key);
                if (value instanceof String) {
                    params.put(key, value);
                } else if (value instanceof JSONArray) {
                    value = parseToList((JSONArray) value);
                    if (!Utils.isEmpty((List<Map<String, String>>) value)) {
                        params.put(key, value);
                    }
                } else if (value instanceof JSONObject) {
                    value = parseToMap((JSONObject) value);
                    if (!Utils.isEmpty((Map<String, String>) value)) {
                        params.put(key, value);
                    }
                } else {
                    // This runs for every key not handled by the type-specific branches above.
                    params.put(key, jsonObject.optString(key));
                }
            }
        }
        return params;
    }
}
