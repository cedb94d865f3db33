/*
 * Builds the JSON text of one upload request for a batch of event records. buildSendBody is the
 * entry point. It starts from the base request fields, copies the app-level parameters onto the
 * same top-level object, nests device attributes under "_add", and nests the event array under
 * "_events". All builders read shared configuration from the static FrequentAgent fields. Each
 * builder catches and logs its own exceptions and returns whatever it has built so far, so a
 * failure never stops the body from being produced.
 */
package com.velberia.support.stat.logic.event;

import android.content.Context;

import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.config.TimePicker;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.DateUtil;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Md5Utils;
import com.velberia.support.stat.utils.NetUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSendBodyBuilder {

    /**
     * Collects device and network attributes. Every put follows every lookup, so if any lookup
     * throws (including when FrequentAgent.mConf is null), the object comes back with no keys.
     */
    private static JSONObject buildAdditionalParam() {
        JSONObject jobj = new JSONObject();

        try {
            Context context = FrequentAgent.mConf.getContext();
            String brand = AndroidUtils.getBrand();
            String model = AndroidUtils.getModel();
            String screenSize = AndroidUtils.getScreenSize(context);
            String osv = AndroidUtils.getOsVersion();
            String mobileOp = AndroidUtils.getOperator(context);
            String netType = NetUtils.getNetType(context);
            String lang = AndroidUtils.getSystemLanguage();

            jobj.put("_brand", brand);
            jobj.put("_os", "android");
            jobj.put("_model", model);
            jobj.put("_screen", screenSize);
            jobj.put("_os_ver", osv);
            jobj.put("_carrier", mobileOp);
            jobj.put("_network", netType);
            jobj.put("_language", lang);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        return jobj;
    }

    /**
     * The per-request header. av is written as "_av" and sv as "_sv". The raw Android id and
     * account id are sent only when StatAgent.isAllowCustomEventSend() is true. Their MD5 forms
     * are always sent, and the account hash stays empty when the account id is empty.
     */
    private static JSONObject buildBaseParam(String av, String sv) {
        JSONObject jobj = new JSONObject();

        try {
            Context context = null;
            if (FrequentAgent.mConf != null) {
                context = FrequentAgent.mConf.getContext();
            }
            // The context stays null when there is no configuration, so the id lookup must cope
            // with a null context.
            String androidId = AndroidUtils.getAndroidId(context);
            String did_m = Md5Utils.getMsg32(androidId);

            String gid = AndroidUtils.getMarkId();
            String guid = AndroidUtils.getGuid();
            String aid = "";
            if (FrequentAgent.mConf != null) {
                aid = FrequentAgent.mConf.getAccountId();
            }
            String aid_m = "";
            if (FrequentAgent.mConf != null && aid.length() > 0) {
                aid_m = Md5Utils.getMsg32(aid);
            }

            jobj.put("_p", 10);

            jobj.put("_st", "android");
            jobj.put("_sv", sv);

            String app = "";
            if (FrequentAgent.mConf != null)
                app = FrequentAgent.mConf.getAppKey();
            jobj.put("_app", app);
            jobj.put("_gid", gid);
            jobj.put("_guid", guid);
            jobj.put("_did", StatAgent.isAllowCustomEventSend() ? androidId : "");
            jobj.put("_did_m", did_m);
            jobj.put("_aid", StatAgent.isAllowCustomEventSend() && FrequentAgent.mConf != null ? aid : "");
            jobj.put("_aid_m", aid_m);
            // The upload time comes from TimePicker's clock, not from the events, so it changes on
            // every call for the same batch.
            jobj.put("_ut", formatEventTime(TimePicker.getLocalTime()));
            // Every body gets a fresh random request id, so resending the same records produces a
            // different "_rid".
            jobj.put("_rid", getReqId());

            jobj.put("_av", av);

            String channelId = "";
            if (FrequentAgent.mConf != null)
                channelId = FrequentAgent.mConf.getChannelId();
            jobj.put("_ch", channelId);
            jobj.put("_dbg", FrequentAgent.mConf != null ? FrequentAgent.mConf.getDebug() : "");
            jobj.put("_al", AndroidUtils.getApiLevel());
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        return jobj;
    }

    private static String formatEventTime(long eventTime) {
        return DateUtil.format(eventTime, DateUtil.Format.YMD_HH_MM_SS_SSS_Z);
    }

    /**
     * A/B test fields are added only for normal sends with a current tag. Special sends leave them
     * out.
     */
    private static void buildABTestTag(JSONObject jEvent, DynamicParam.ABTestTag abtestTag, boolean isSpecial) {
        try {
            if (!isSpecial && abtestTag != null) {
                jEvent.put("_abtest_name", abtestTag.abTestName);
                jEvent.put("_abtest_group_id", abtestTag.groupId);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * Returns null for a null record or an empty event name, and buildEvents drops those.
     * Otherwise it returns {"_type": ..., eventName: {...}}. Event types other than GENERAL and
     * COUNT yield an object with no keys rather than null, so they are still appended.
     */
    private static JSONObject buildEventObj(EventRecord event, boolean isSpecial) {
        if (event == null || Utils.isEmpty(event.mEventName)) return null;

        JSONObject jEvent = new JSONObject();
        try {
            JSONObject jEvsub = null;
            switch (event.mEventType) {
                case GENERAL:
                    jEvent.put("_type", "general");
                    // Attributes from the record's own parameters form the base of the sub-object,
                    // and the reserved underscore fields are written into it.
                    jEvsub = event.getJsonParam();
                    if (jEvsub == null) {
                        jEvsub = new JSONObject();
                    }
                    // A general event gets "_time" only when its time is positive. Count events
                    // below always get one, even at 0.
                    if (event.mEventTime > 0) {
                        jEvsub.put("_time", formatEventTime(event.mEventTime));
                    }
                    jEvsub.put("_session_id", event.mSessionId);
                    jEvsub.put("_event_id", event.mEventLogicId);
                    buildABTestTag(jEvsub, FrequentAgent.mABTestTag, isSpecial);
                    jEvent.put(event.mEventName, jEvsub);
                    break;
                case COUNT:
                    jEvent.put("_type", "count");
                    jEvsub = new JSONObject();
                    buildABTestTag(jEvsub, FrequentAgent.mABTestTag, isSpecial);
                    jEvsub.put("_time", formatEventTime(event.mEventTime));
                    jEvsub.put("_count", event.mEventCount);
                    jEvent.put(event.mEventName, jEvsub);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        return jEvent;
    }

    /**
     * A null or empty list gives an empty array. The output keeps the order of the input list.
     */
    private static JSONArray buildEvents(List<EventRecord> events, boolean isSpecial) {
        JSONArray jevents = new JSONArray();

        try {
            int count = Utils.isEmpty(events) ? 0 : events.size();
            for (int i = 0; i < count; i++) {
                JSONObject jobj = buildEventObj(events.get(i), isSpecial);
                if (jobj != null)
                    jevents.put(jobj);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        return jevents;
    }

    /**
     * Wraps one record in a list so it shares the batch path, with the A/B test choice passed
     * through.
     */
    public static String buildSendBody(EventRecord event, String av, String sv, boolean isSpecial) {
        List<EventRecord> events = new ArrayList<EventRecord>();
        events.add(event);
        return buildSendBody(events, av, sv, isSpecial);
    }

    /**
     * The batch form used for normal sends, so A/B test fields are included.
     */
    public static String buildSendBody(List<EventRecord> events, String av, String sv) {
        return buildSendBody(events, av, sv, false);
    }

    /**
     * App parameters are put after the base fields, so an app key equal to a base key such as
     * "_ch" replaces the base value.
     */
    public static String buildSendBody(List<EventRecord> events, String av, String sv, boolean isSpecial) {
        JSONObject jobjs = buildBaseParam(av, sv);
        try {
            buildAppParams(jobjs);
            jobjs.put("_add", buildAdditionalParam());
            JSONArray jevents = buildEvents(events, isSpecial);
            jobjs.put("_events", jevents);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        return jobjs.toString();
    }

    /**
     * Copies app parameters onto the top level of the body. Strings, numbers and booleans become
     * strings (Integer 5 becomes "5"). A Date is formatted like event times. Values of any other
     * type are skipped.
     */
    private static void buildAppParams(JSONObject jobjs) {
        try {

            if (FrequentAgent.mConf == null || FrequentAgent.mConf.getAppParams() == null) return;
            Map<String, Object> appParams = FrequentAgent.mConf.getAppParams();

            for (Map.Entry<String, Object> entry : appParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String || value instanceof Integer
                        || value instanceof Long || value instanceof Float
                        || value instanceof Double || value instanceof Boolean) {
                    jobjs.put(key, String.valueOf(value));
                } else if (value instanceof Date) {
                    jobjs.put(key, formatEventTime(((Date) value).getTime()));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request id is a new UUID per body.
     */
    private static String getReqId() {
        return Utils.uuid();
    }
}
