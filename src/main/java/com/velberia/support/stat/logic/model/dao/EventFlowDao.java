/*
 * Stores one row per occurrence of an event in t_event_flow and reads the rows back merged by
 * name. getEventFlowList returns one record per event name, in name order, with every occurrence
 * time collected in mFlowTimes. delete then removes rows by name instead of by id.
 */
package com.velberia.support.stat.logic.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据操作
 *
 */
@Deprecated
public class EventFlowDao extends BaseDao {
    private EventFlowDao() {}

    public static EventFlowDao getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        private static EventFlowDao sInstance = new EventFlowDao();
    }

    /**
     * 新增
     */
    public void add(EventRecord record) {
        SQLiteDatabase db = getWritableDB();
        final long time = FrequentAgent.regulateTime();
        ContentValues values = new ContentValues();
        values.put("event_name", record.mEventName);
        values.put("event_time", record.mEventTime);
        values.put("created", time);
        values.put("updated", time);
        values.put("app_version", record.mAppVersion);
        // There is no count column here, so each call adds a separate row for the occurrence.
        db.insert("t_event_flow", null, values);
    }

    /**
     * 查询事件列表
     */
    public List<EventRecord> getEventFlowList() {
        String col[] = new String[]{
                "id",
                "event_name",
                "event_time",
                "app_version"};
        List<EventRecord> queue = new ArrayList<EventRecord>();
        Cursor cursor = null;
        try {
            String groupBy = null;
            String having = null;
            String orderBy = "event_name asc";
            String selection = null;
            String[] selectionArg = null;
            String[] columns = col;
            final SQLiteDatabase db = getReadableDB();
            cursor = db.query("t_event_flow", columns, selection, selectionArg, groupBy, having, orderBy);
            // tempMap links each name to the record already placed in queue, so later rows with
            // the same name add their times to it. Id and app version end up taken from the last
            // row read for that name. For example, rows (1,"a",100) and (2,"a",200) give one
            // record with both times and id 2.
            Map<String, EventRecord> tempMap = new HashMap<String, EventRecord>();
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String eventName = cursor.getString(1);
                long eventTime = cursor.getLong(2);
                EventRecord record = tempMap.get(eventName);
                if (record == null) {
                    record = new EventRecord();
                    record.mFlowTimes = new ArrayList<Long>();
                    tempMap.put(eventName, record);
                    queue.add(record);
                }
                record.mEventId = id;
                record.mEventName = eventName;
                record.mFlowTimes.add(eventTime);
                record.mAppVersion = cursor.getString(3);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(cursor);
        }
        return queue;
    }

    public void delete(List<EventRecord> list) {
        int length = list.size();
        EventRecord record;
        final SQLiteDatabase db = getWritableDB();
        for (int i = 0; i < length; i++) {
            record = list.get(i);
            // Deleting by name removes every row with that name, including rows inserted after the
            // list was read. The number of rows removed is logged for each record.
            int delCount = db.delete("t_event_flow", "event_name = ?", new String[]{record.mEventName});
            LogUtil.d("delect flow events, count is: {}", delCount);
        }
    }

    /**
     * 查询数据条目
     *
     * @return long
     */
    public long rowCount() {
        return queryEntityNum("t_event_flow");
    }
}
