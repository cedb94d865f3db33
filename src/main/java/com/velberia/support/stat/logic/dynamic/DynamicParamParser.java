/*
 * Applies the server's dynamic-parameter JSON to the in-memory config in FrequentAgent, persisting
 * each versioned section through DynamicStore. The A/B test, send URL, upload strategy and events
 * sections all follow one rule. A version that differs from the stored copy's version replaces the
 * stored JSON and is parsed fresh. An equal version keeps whatever is already in memory, or loads
 * the stored copy if memory is empty. The DNS IP and dynamic URL are copied over unconditionally.
 */
package com.velberia.support.stat.logic.dynamic;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicParamParser {
    private static void parseABTest(final JSONObject jsonObject) {
        JSONObject abTestObject = jsonObject.optJSONObject("abTestTag");
        if (abTestObject != null) {
            DynamicParam.ABTestTag model;
            // A missing version reads as 0, and DynamicStore reports 0 when nothing is stored. So
            // a versionless section on a fresh install counts as unchanged, loads from the empty
            // store and leaves the tag null.
            long nvid_vid = abTestObject.optLong("version");
            long local_vid = DynamicStore.getABTestVersion();
            if (nvid_vid != local_vid) {
                DynamicStore.setABTestContent(abTestObject.toString());
                model = (DynamicParam.ABTestTag) JsonParser.parseObject(abTestObject, DynamicParam.ABTestTag.class);
            } else {
                if (FrequentAgent.mABTestTag != null) {
                    return;
                }

                model = DynamicStore.getABTestContent();
            }
            FrequentAgent.mABTestTag = model;
        }
    }

    private static void parseDnsIp(final JSONObject jsonObject) {
        // optString yields an empty string when the key is absent, and that overwrites any earlier
        // value.
        FrequentAgent.mDnsParseIp = jsonObject.optString("dnsParseIp");
    }

    private static void parseDynamicUrl(final JSONObject jsonObject) {
        // Stored on every call, even when empty, in which case DynamicStore.getDynamicUrl returns
        // an empty string.
        DynamicStore.setDynamicUrl(jsonObject.optString("dynamicUrl"));
    }

    /**
     * A null array yields an empty map. Events are keyed by name, so a later entry with a
     * duplicate name replaces an earlier one. Entries that JsonParser does not turn into an event
     * are skipped. DynamicStore also uses this to rebuild the cached table.
     */
    public static HashMap<String, DynamicParam.Event> parseEventArray(final JSONArray array) {
        HashMap<String, DynamicParam.Event> events;
        DynamicParam.Event event;
        int count = array == null ? 0 : array.length();
        events = new HashMap<String, DynamicParam.Event>();
        for (int i = 0; i < count; i++) {
            JSONObject obj = array.optJSONObject(i);
            event = (DynamicParam.Event) JsonParser.parseObject(obj, DynamicParam.Event.class);
            // encryptAttrs is rebuilt here as a set of strings, so repeated attribute names
            // collapse into one.
            JSONArray attrs = obj.optJSONArray("encryptAttrs");
            if (attrs != null) {
                if (event != null) {
                    int attrCount = attrs.length();
                    event.encryptAttrs = new HashSet<String>();
                    for (int j = 0; j < attrCount; j++) {
                        event.encryptAttrs.add(attrs.optString(j));
                    }
                }
            }
            if (event != null) {
                events.put(event.name, event);
            }
        }
        return events;
    }

    private static void parseEvents(final JSONObject jsonObject) {
        JSONObject eventObject = jsonObject.optJSONObject("events");
        if (eventObject == null) {
            return;
        }
        HashMap<String, DynamicParam.Event> events;
        long nv = eventObject.optLong("version");
        long ov = DynamicStore.getEventsVersion();
        LogUtil.d("parse events nv = {}, ov = {}", nv, ov);
        // e.g. server version 5 against stored 4 persists and parses the new data array, while 5
        // against 5 keeps a non-empty in-memory table.
        if (nv != ov) {
            DynamicStore.setEventsContent(eventObject.toString());
            events = parseEventArray(eventObject.optJSONArray("data"));
        } else {
            if (!Utils.isEmpty(FrequentAgent.mEvents)) {
                return;
            }
            // May be null when nothing is stored or the stored JSON fails to parse.
            events = DynamicStore.getEventsContent();
        }
        FrequentAgent.mEvents = events;
    }

    /**
     * Steps run in a fixed order inside one try. An exception in one section leaves the later
     * sections unapplied, while earlier ones keep their updates. Empty input does nothing.
     */
    public static void parseParams(final String params, boolean isAsync) {
        if (Utils.isEmpty(params)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            parseDnsIp(jsonObject);
            parseDynamicUrl(jsonObject);
            parseABTest(jsonObject);
            parseSendUrl(jsonObject);
            parseUploadStrategy(jsonObject);
            parseEvents(jsonObject);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    private static void parseSendUrl(final JSONObject jsonObject) {
        JSONObject sendUrlObject = jsonObject.optJSONObject("sendUrls");
        if (sendUrlObject != null) {
            DynamicParam.SendUrl sendUrl;

            long nv = sendUrlObject.optLong("version");
            long ov = DynamicStore.getSendUrlVersion();
            LogUtil.d("parse sendUrl nv = {}, ov = {}", nv, ov);
            if (nv != ov) {
                DynamicStore.setSendUrlContent(sendUrlObject.toString());
                sendUrl = (DynamicParam.SendUrl) JsonParser.parseObject(sendUrlObject, DynamicParam.SendUrl.class);
            } else {
                if (FrequentAgent.mSendUrl != null) {
                    return;
                }

                sendUrl = DynamicStore.getSendUrlContent();
            }
            FrequentAgent.mSendUrl = sendUrl;
        }
    }

    private static void parseUploadStrategy(final JSONObject jsonObject) {
        JSONObject strategy = jsonObject.optJSONObject("uploadStrategy");
        if (strategy != null) {
            DynamicParam.PowerRemain remain;
            long version = strategy.optLong("version");
            long localVersion = DynamicStore.getUploadStrategyVersion();
            // A new version overwrites all six strategy slots, even with whatever JsonParser
            // returns for an absent sub-object.
            if (version != localVersion) {
                DynamicStore.setUploadStrategy(strategy.toString());
                FrequentAgent.mTransportControl = (DynamicParam.TransportControl) JsonParser.parseObject(strategy.optJSONObject("transportControl"), DynamicParam.TransportControl.class);
                FrequentAgent.mPowerAndWifi = (DynamicParam.PowerAndWifi) JsonParser.parseObject(strategy.optJSONObject("powerAndWifi"), DynamicParam.PowerAndWifi.class);
                FrequentAgent.mPowerNotWifi = (DynamicParam.PowerNotWifi) JsonParser.parseObject(strategy.optJSONObject("powerNotWifi"), DynamicParam.PowerNotWifi.class);
                FrequentAgent.mUsbAndWifi = (DynamicParam.UsbAndWifi) JsonParser.parseObject(strategy.optJSONObject("usbAndWifi"), DynamicParam.UsbAndWifi.class);
                FrequentAgent.mUsbNotWifi = (DynamicParam.UseNotWifi) JsonParser.parseObject(strategy.optJSONObject("usbNotWifi"), DynamicParam.UseNotWifi.class);
                remain = (DynamicParam.PowerRemain) JsonParser.parseObject(strategy.optJSONObject("powerRemain"), DynamicParam.PowerRemain.class);
            } else {
                // Same version: only slots still null are filled from storage, and nothing changes
                // if no strategy is stored or it fails to parse.
                DynamicStore.UploadStrategy storage = DynamicStore.getUploadStrategy();
                if (storage == null) {
                    return;
                }
                if (FrequentAgent.mTransportControl == null) {
                    FrequentAgent.mTransportControl = storage.control;
                }
                if (FrequentAgent.mPowerAndWifi == null) {
                    FrequentAgent.mPowerAndWifi = storage.powerAndWifi;
                }
                if (FrequentAgent.mPowerNotWifi == null) {
                    FrequentAgent.mPowerNotWifi = storage.powerNotWifi;
                }
                if (FrequentAgent.mUsbAndWifi == null) {
                    FrequentAgent.mUsbAndWifi = storage.usbAndWifi;
                }
                if (FrequentAgent.mUsbNotWifi == null) {
                    FrequentAgent.mUsbNotWifi = storage.usbNotWifi;
                }
                if (FrequentAgent.mPowerRemain != null) {
                    return;
                }
                remain = storage.powerRemain;
            }
            FrequentAgent.mPowerRemain = remain;
        }
    }
}
