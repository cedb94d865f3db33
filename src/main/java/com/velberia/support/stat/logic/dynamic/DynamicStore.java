/*
 * Persists the raw JSON of each dynamic-parameter section in preferences through PreUtils and
 * rebuilds typed models from it on demand. Each section's version is read back from the stored
 * JSON itself. DynamicParamParser compares that version with the server's to decide whether to
 * replace the copy. The section readers return null, or 0 for versions, when nothing is stored,
 * and log instead of throwing when the stored text cannot be parsed.
 */
package com.velberia.support.stat.logic.dynamic;

import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicStore {

    /**
     * Preference keys, one per section. The transport-control key holds the whole upload strategy
     * object, not only its transportControl part.
     */
    private static final String CONTENT_AB_TEST = "content_ab_test";
    private static final String CONTENT_DYNAMIC_URL = "content_dynamic_url";
    private static final String CONTENT_EVENTS = "content_events";
    private static final String CONTENT_SEND_URL = "content_send_url";
    private static final String CONTENT_TRANSPORT_CONTROL = "content_transport_control";

    /**
     * Returns null when nothing is stored or the JSON fails to parse.
     */
    public static DynamicParam.ABTestTag getABTestContent() {
        String content = PreUtils.getString(CONTENT_AB_TEST, "");
        if (Utils.isEmpty(content)) {
            return null;
        }
        DynamicParam.ABTestTag model = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            model = (DynamicParam.ABTestTag) JsonParser.parseObject(jsonObject, DynamicParam.ABTestTag.class);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return model;
    }

    public static long getABTestVersion() {
        return parseVersion(PreUtils.getString(CONTENT_AB_TEST, ""));
    }

    /**
     * Appends the fixed API path to a stored base, e.g. base X becomes X/api/dynamicParam/v1/app/;
     * an empty base gives an empty string.
     */
    public static String getDynamicUrl() {
        String res = PreUtils.getString(CONTENT_DYNAMIC_URL, "");
        if (!Utils.isEmpty(res)) {
            res += "/api/dynamicParam/v1/app/";
        } else {
            res = "";
        }
        return res;
    }

    /**
     * Rebuilds the event map from the stored object's data array via parseEventArray; returns null
     * when nothing is stored or parsing throws.
     */
    public static HashMap<String, DynamicParam.Event> getEventsContent() {
        String res = PreUtils.getString(CONTENT_EVENTS, "");
        if (Utils.isEmpty(res)) {
            return null;
        }
        HashMap<String, DynamicParam.Event> eventMap = null;
        try {
            JSONObject jsonObject = new JSONObject(res);
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            eventMap = DynamicParamParser.parseEventArray(jsonArray);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return eventMap;
    }

    public static long getEventsVersion() {
        return parseVersion(PreUtils.getString(CONTENT_EVENTS, ""));
    }

    public static DynamicParam.SendUrl getSendUrlContent() {
        String content = PreUtils.getString(CONTENT_SEND_URL, "");
        if (Utils.isEmpty(content)) {
            return null;
        }
        DynamicParam.SendUrl model = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            model = (DynamicParam.SendUrl) JsonParser.parseObject(jsonObject, DynamicParam.SendUrl.class);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return model;
    }

    public static long getSendUrlVersion() {
        return parseVersion(PreUtils.getString(CONTENT_SEND_URL, ""));
    }

    /**
     * Any parse failure returns null rather than a partly filled UploadStrategy, and on null
     * DynamicParamParser leaves memory unchanged.
     */
    public static UploadStrategy getUploadStrategy() {
        String content = PreUtils.getString(CONTENT_TRANSPORT_CONTROL, "");
        if (Utils.isEmpty(content)) {
            return null;
        }
        UploadStrategy strategy = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            strategy = new UploadStrategy();
            strategy.control = (DynamicParam.TransportControl) JsonParser.parseObject(jsonObject.optJSONObject("transportControl"), DynamicParam.TransportControl.class);
            strategy.powerAndWifi = (DynamicParam.PowerAndWifi) JsonParser.parseObject(jsonObject.optJSONObject("powerAndWifi"), DynamicParam.PowerAndWifi.class);
            strategy.powerNotWifi = (DynamicParam.PowerNotWifi) JsonParser.parseObject(jsonObject.optJSONObject("powerNotWifi"), DynamicParam.PowerNotWifi.class);
            strategy.usbAndWifi = (DynamicParam.UsbAndWifi) JsonParser.parseObject(jsonObject.optJSONObject("usbAndWifi"), DynamicParam.UsbAndWifi.class);
            strategy.usbNotWifi = (DynamicParam.UseNotWifi) JsonParser.parseObject(jsonObject.optJSONObject("usbNotWifi"), DynamicParam.UseNotWifi.class);
            strategy.powerRemain = (DynamicParam.PowerRemain) JsonParser.parseObject(jsonObject.optJSONObject("powerRemain"), DynamicParam.PowerRemain.class);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
            return null;
        }
        return strategy;
    }

    public static long getUploadStrategyVersion() {
        return parseVersion(PreUtils.getString(CONTENT_TRANSPORT_CONTROL, ""));
    }

    /**
     * Returns 0 for an empty or unparseable string or a missing version field, the same value a
     * versionless server section yields.
     */
    private static long parseVersion(final String jsonStr) {
        if (Utils.isEmpty(jsonStr)) {
            return 0;
        }

        try {
            JSONObject object = new JSONObject(jsonStr);
            return object.optLong("version");
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Section setters replace the stored JSON wholesale. DynamicParamParser calls them only when
     * the server version differs from the stored one, except setDynamicUrl, which it calls every
     * time.
     */
    public static void setABTestContent(String json) {
        PreUtils.putString(CONTENT_AB_TEST, json);
    }

    public static void setDynamicUrl(String url) {
        PreUtils.putString(CONTENT_DYNAMIC_URL, url);
    }

    public static void setEventsContent(String json) {
        PreUtils.putString(CONTENT_EVENTS, json);
    }

    public static void setSendUrlContent(String json) {
        PreUtils.putString(CONTENT_SEND_URL, json);
    }

    public static void setUploadStrategy(String json) {
        PreUtils.putString(CONTENT_TRANSPORT_CONTROL, json);
    }

    /**
     * Parsed form of the stored upload strategy; any field may hold whatever JsonParser returns
     * for a missing sub-object.
     */
    public static class UploadStrategy {
        public DynamicParam.TransportControl control;
        public DynamicParam.PowerAndWifi powerAndWifi;
        public DynamicParam.PowerNotWifi powerNotWifi;
        public DynamicParam.PowerRemain powerRemain;
        public DynamicParam.UsbAndWifi usbAndWifi;
        public DynamicParam.UseNotWifi usbNotWifi;

    }
}
