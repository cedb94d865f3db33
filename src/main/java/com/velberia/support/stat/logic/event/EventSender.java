/*
 * Uploads the stored event records on one background thread. Each run reads the general and count
 * records from their DAOs, which are grouped by key, and merges them per key into one sorted list.
 * It takes the "_sv" and "_dw_p" values out of the records and moves events that have their own
 * dynamic send URLs into separate batches. It posts the rest to the configured or default server,
 * splitting large lists into chunks, and deletes only the records from chunks that were sent
 * successfully. Records that fail stay stored and are read again on the next run, and every run
 * records the time of the last send.
 */
package com.velberia.support.stat.logic.event;

import android.util.Log;

import com.velberia.support.stat.CollectMode;
import com.velberia.support.stat.EventType;
import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.ApiManager;
import com.velberia.support.stat.logic.UrlExpressionSender;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.logic.model.dao.EventCountDao;
import com.velberia.support.stat.logic.model.dao.EventGeneralDao;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventSender {
    /**
     * Taken around a whole send run, so a run never overlaps another run of doSendEventsData.
     */
    private static final Object LOCK = new Object();
    /**
     * A single worker thread queues calls to send(), so runs execute one after another in call
     * order.
     */
    private static final ExecutorService service = Executors.newSingleThreadExecutor();

    private EventSender() {
    }

    private static EventSender getInstance() {
        return EventSender.InstanceHolder.sInstance;
    }

    /**
     * Matches a fixed set of reserved event names. A null or empty name is not a system event.
     */
    public static boolean isSystemEvent(String eventName) {
        if (Utils.isEmpty(eventName)) return false;

        switch (eventName) {
            case "_app_start":
            case "_app_start_special":
            case "_app_end":
            case "_page_view":
            case "_apps":
            case "_device_registry":
            case "_exception_log":
                return true;
            default:
                return false;
        }
    }

    /**
     * 发送事件记录数据
     */
    public static void send() {
        try {
            service.execute(new Runnable() {
                public void run() {
                    try {
                        if (FrequentAgent.mConf != null) {
                            if (FrequentAgent.mConf.getCollectMode() == CollectMode.Strict) {
                                if (!StatAgent.isAllowCustomEventSend()) return;

                                EventSender.getInstance().doSendEventsData();
                            } else {
                                EventSender.getInstance().doSendEventsData();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("send data error:{}", e.getMessage());
        }
    }

    /**
     * 发送事件记录数据
     */
    private void doSendEventsData() {
        // Must run before the records are read, so that the special-send and transport settings
        // below are as current as the dynamic parameter check makes them.
        synchronized (LOCK) {
            // 检查动态参数配置
            ApiManager.checkRequestDynamicParamsIfNecessary();

            boolean isDebugMode = false;
            if (FrequentAgent.mConf != null) {
                isDebugMode = FrequentAgent.mConf.getDebug();
            }
            Log.d("SENDMSG", "StartSendMsg");
            Map<String, List<EventRecord>> eventGeneralMap = EventGeneralDao.getInstance().getEventGeneralList();
            Map<String, List<EventRecord>> eventCountMap = EventCountDao.getInstance().getEventCountList();

            // The key set is the union of both maps' keys. A key may have only general or only
            // count records, so either list below may be null.
            Set<String> keys = new HashSet<String>();
            if (eventGeneralMap.size() > 0) {
                keys.addAll(eventGeneralMap.keySet());
            }
            if (eventCountMap.size() > 0) {
                keys.addAll(eventCountMap.keySet());
            }
            Log.d("SENDMSG", String.valueOf(keys.size()));
            // The key is passed on as the body's "_av" value, so each key produces its own
            // requests.
            for (String key : keys) {
                Log.d("av:",key);
                List<EventRecord> eventGeneralList = eventGeneralMap.get(key);
                List<EventRecord> eventCountList = eventCountMap.get(key);
                int m = eventGeneralList == null ? 0 : eventGeneralList.size();
                int n = eventCountList == null ? 0 : eventCountList.size();
                List<EventRecord> eventList = new ArrayList<EventRecord>(m + n);
                if (eventGeneralList != null && eventGeneralList.size() > 0) {
                    eventList.addAll(eventGeneralList);
                }
                if (eventCountList != null && eventCountList.size() > 0) {
                    eventList.addAll(eventCountList);
                }

                Collections.sort(eventList); // 事件列表做个排序

                // 获取事件数据中的sv 及 p
                String sv = "1.3.8";
                String p = "1.0";
                // When several records carry "_sv" or "_dw_p", the last record in sorted order
                // wins. The key is removed from each record that carries it.
                for (EventRecord ev : eventList) {
                    if (ev.mOriginParams.containsKey("_sv")) {
                        sv = (String) ev.mOriginParams.get("_sv");
                        ev.mOriginParams.remove("_sv");
                    }
                    if (ev.mOriginParams.containsKey("_dw_p")) {
                        p = (String) ev.mOriginParams.get("_dw_p");
                        ev.mOriginParams.remove("_dw_p");
                    }
                }

                // 检测特殊 send
                HashMap<String, ArrayList<EventRecord>> out = null;
                // Special routing is skipped in debug mode. checkSpecialSend removes the records
                // it diverts from eventList, so it must run before the normal send for those
                // records to leave the main batch.
                if (!isDebugMode && !Utils.isEmpty(FrequentAgent.mEvents)) {
                    out = checkSpecialSend(eventList, key, sv, p);
                }

                // 普通send

                if (FrequentAgent.mSendUrl != null) {
                    // Without a dynamic send URL, the address of the app's server setting is used.
                    sendTo(eventList, key,sv, p, isDebugMode ? FrequentAgent.mSendUrl.debugUrls : FrequentAgent.mSendUrl.urls);
                } else {
                    // When there is no send URL configuration, the default server is passed in
                    // parentheses as the URL expression.
                    sendTo(eventList, key,sv, p, "(" + FrequentAgent.getDefaultServer() + ")");
                }

                // 特殊send
                if (!Utils.isEmpty(out)) {
                    Iterator<Map.Entry<String, ArrayList<EventRecord>>> it = out.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, ArrayList<EventRecord>> entry = it.next();
                        String url = entry.getKey();
                        ArrayList<EventRecord> records = entry.getValue();
                        sendTo(records, key, sv, p, url);
                        LogUtil.d("send special records is : {}", records.toString());
                    }
                }

            }
        }
    }

    /**
     * 特殊send处理
     */
    private HashMap<String, ArrayList<EventRecord>> checkSpecialSend(List<EventRecord> eventList, String builderKey, String sv, String p) {
        // Groups records by the sendUrls string of their dynamic event config. Records whose event
        // is not configured, or whose config has empty sendUrls, stay in eventList. Returns null
        // when there are no configs or no records.
        Map<String, DynamicParam.Event> mEvents = FrequentAgent.mEvents;
        if (Utils.isEmpty(mEvents) || Utils.isEmpty(eventList)) return null;

        HashMap<String, ArrayList<EventRecord>> out = new HashMap<String, ArrayList<EventRecord>>();
        Iterator<EventRecord> it = eventList.iterator();
        while (it.hasNext()) {
            EventRecord ev = it.next();
            if (!mEvents.containsKey(ev.mEventName)) {
                continue;
            }

            DynamicParam.Event e = mEvents.get(ev.mEventName);
            if (!Utils.isEmpty(e.sendUrls)) {
                ArrayList<EventRecord> rs = out.get(e.sendUrls);
                if (rs == null) {
                    rs = new ArrayList<EventRecord>();
                    out.put(e.sendUrls, rs);
                }
                rs.add(ev);
                // The iterator's remove deletes the record from the caller's list.
                it.remove();
            }
        }

        return out;
    }

    /**
     * 删除 已上传过的数据
     */
    private void deleteRecords(List<EventRecord> eventList) {
        List<EventRecord> eventGeneralList = new ArrayList<EventRecord>();
        List<EventRecord> eventCountList = new ArrayList<EventRecord>();

        for (EventRecord ev : eventList) {
            if (ev.mEventType == EventType.COUNT) {
                eventCountList.add(ev);
            } else if (ev.mEventType == EventType.GENERAL) {
                eventGeneralList.add(ev);
            }
        }

        if (!Utils.isEmpty(eventGeneralList)) {
            EventGeneralDao.getInstance().delete(eventGeneralList);
        }

        if (!Utils.isEmpty(eventCountList)) {
            EventCountDao.getInstance().delete(eventCountList);
        }
    }

    /**
     * Without transport control, the list is never split. A splitSize of 0 or less makes this true
     * for any size, but splitSendBody then returns a single group.
     */
    private boolean splitSend(int size) {
        if (FrequentAgent.mTransportControl == null) return false;

        LogUtil.d("dynamic transport control is: {}", FrequentAgent.mTransportControl.toString());
        return size >= FrequentAgent.mTransportControl.splitSize;
    }

    /**
     * 发送事件记录数据
     */
    private void sendTo(List<EventRecord> eventList, String builderKey, String sv, String p, String sendUrl) {
        int s = eventList == null ? 0 : eventList.size();
        if (s == 0) return;
        UrlExpressionSender uSender = new UrlExpressionSender(sendUrl);
        if (!splitSend(s)) {
            // The three-argument builder is used here, so A/B test fields are included in both
            // normal and special batches.
            String body = EventSendBodyBuilder.buildSendBody(eventList, builderKey, sv);
            boolean result = uSender.send(body, eventList.size(), p);
            LogUtil.d("send data result is: {}", result);
            if (result) {
                EventSender.getInstance().deleteRecords(eventList);
            }
        } else {
            List<List<EventRecord>> evList = splitSendBody(eventList);
            int total = evList == null ? 0 : evList.size();
            LogUtil.d("send data, split group count is: {}", total);
            int idx = 0;
            while (idx < total) {
                List<EventRecord> sList = evList.get(idx++);
                String body = EventSendBodyBuilder.buildSendBody(sList, builderKey, sv);
                boolean result = uSender.send(body, sList.size(), p);
                LogUtil.d("send data result is: {}", result);
                if (result) {
                    EventSender.getInstance().deleteRecords(sList);
                }
            }
        }

        PreUtils.putLong("stat_last_send_events_time", FrequentAgent.regulateTime());
    }

    /**
     * Cuts the list into consecutive chunks of splitSize, rounding up. For example, 25 records
     * with splitSize 10 give div 3 and the ranges [0,10), [10,20) and [20,25). The chunks are
     * subList views of eventList. A null or non-positive splitSize, or one larger than the list,
     * gives one group holding the whole list.
     */
    private List<List<EventRecord>> splitSendBody(List<EventRecord> eventList) {
        List<List<EventRecord>> ret = new ArrayList<List<EventRecord>>();
        int total = eventList == null ? 0 : eventList.size();

        if (FrequentAgent.mTransportControl == null || (FrequentAgent.mTransportControl.splitSize <= 0
                || FrequentAgent.mTransportControl.splitSize > total)) {
            ret.add(eventList);
            return ret;
        }

        int div = total / FrequentAgent.mTransportControl.splitSize;
        if (total % FrequentAgent.mTransportControl.splitSize != 0) {
            div += 1;
        }
        int idx = 0;
        while (idx < div) {
            int start = idx * FrequentAgent.mTransportControl.splitSize;
            int end = start + FrequentAgent.mTransportControl.splitSize;
            // Clamps the last chunk to the list's end.
            if (end >= total) {
                end = total;
            }
            ret.add(eventList.subList(start, end));
            idx++;
        }

        return ret;
    }

    /**
     * Keeps only the records whose names isSystemEvent accepts, preserving their order.
     */
    public List<EventRecord> getSystemEvents(List<EventRecord> events) {
        List<EventRecord> list = new ArrayList<EventRecord>();
        for (EventRecord event : events) {
            if (isSystemEvent(event.mEventName)) {
                list.add(event);
            }
        }

        return list;
    }

    /**
     * The holder class delays creating the singleton until getInstance first touches it.
     */
    private static final class InstanceHolder {
        private static EventSender sInstance = new EventSender();
    }
}
