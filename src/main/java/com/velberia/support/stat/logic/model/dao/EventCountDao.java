/*
 * Keeps one counter row per event name per day bucket in t_event_count. addOrUpdate looks up the
 * newest row for the name with getByEventRecord. If that row falls in the same day as the new
 * event, it is incremented and re-timed through update; otherwise add inserts a fresh row starting
 * at 1. getEventCountList reads every row grouped by app version, and delete removes rows by id.
 * The single instance comes from a holder class loaded on first use.
 */
package com.velberia.support.stat.logic.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velberia.support.stat.EventType;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据处理
 *
 */
public class EventCountDao extends BaseDao {
    private EventCountDao() {
    }

    public static EventCountDao getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * The order here must match the cursor positions that parse reads: 0 id, 1 name, 2 time, 3
     * count, 4 version.
     */
    private String[] columns() {
        return new String[]{
                "id",
                "event_name",
                "event_time",
                "event_count",
                "app_version"};
    }

    private static final class InstanceHolder {
        private static EventCountDao sInstance = new EventCountDao();
    }

    /**
     * 解析集合数据
     *
     * @param eventRecord 事件对象 赋值
     * @param col         游标数据
     */
    private void parse(EventRecord eventRecord, Cursor col) {
        eventRecord.mEventId = col.getInt(0);
        eventRecord.mEventName = col.getString(1);
        eventRecord.mEventTime = col.getLong(2);
        eventRecord.mEventCount = col.getInt(3);
        eventRecord.mAppVersion = col.getString(4);
    }

    /**
     * 新增
     */
    public void add(EventRecord record) {
        // A new row starts with count 1. The created and updated stamps come from
        // FrequentAgent.regulateTime, separate from the event's own time.
        SQLiteDatabase db = getWritableDB();
        final long time = FrequentAgent.regulateTime();
        ContentValues values = new ContentValues();
        values.put("event_name", record.mEventName);
        values.put("event_time", record.mEventTime);
        values.put("event_count", 1);
        values.put("created", time);
        values.put("updated", time);
        values.put("app_version", record.mAppVersion);
        db.insert("t_event_count", null, values);
    }

    /**
     * 修改或更新数据信息
     */
    public void addOrUpdate(EventRecord record) {
        // A lookup that fails or finds a row from another day returns null, and a new row is added
        // instead. So one name can have several rows, one per day.
        EventRecord eventRecord = getByEventRecord(record);
        if (eventRecord != null) {
            eventRecord.mEventCount++;
            //同名事件更新发生时间为最新一次事件产生时间
            eventRecord.mEventTime = record.mEventTime;
            eventRecord.mEventName = record.mEventName;
            update(eventRecord);
        } else {
            add(record);
        }
    }

    /**
     * 修改数据信息
     */
    public void update(EventRecord record) {
        // Only id, event_time, event_count and updated are written, and the row is matched by id.
        SQLiteDatabase db = getWritableDB();
        final long time = FrequentAgent.regulateTime();
        ContentValues values = new ContentValues();
        values.put("id", record.mEventId);
        values.put("event_time", record.mEventTime);
        values.put("event_count", record.mEventCount);
        values.put("updated", time);
        String where = "id = ?";
        db.update("t_event_count", values, where, new String[]{String.valueOf(record.mEventId)});
    }

    /**
     * 根据数据信息获取事件信息
     */
    public EventRecord getByEventRecord(EventRecord record) {
        EventRecord eventRecord = null;
        Cursor col = null;
        try {
            String[] columns = columns();
            SQLiteDatabase db = getWritableDB();
            String selection = "event_name = ?";
            String[] name = new String[]{record.mEventName};
            String order = "event_time desc";
            col = db.query("t_event_count", columns, selection, name, null, null, order);
            if (col != null && col.moveToFirst()) {
                eventRecord = new EventRecord();
                parse(eventRecord, col);
                //判断是否同一天
                long eventTime = eventRecord.mEventTime / (24 * 3600 * 1000);
                long recordTime = record.mEventTime / (24 * 3600 * 1000);
                if (eventTime != recordTime) {
                    eventRecord = null;
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, and whatever eventRecord holds at that point is
            // returned.
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(col);
        }
        return eventRecord;
    }

    /**
     * 查询事件集合
     */
    public Map<String, List<EventRecord>> getEventCountList() {
        String[] columns = columns();
        Map<String, List<EventRecord>> list = new HashMap<String, List<EventRecord>>();
        final SQLiteDatabase db = getWritableDB();
        Cursor col = null;
        try {
            col = db.query("t_event_count", columns, null, null, null, null, null);
            while (col != null && col.moveToNext()) {
                EventRecord record = new EventRecord();
                // The type is set to COUNT here because parse fills only column values and the
                // constructor's default is GENERAL.
                record.mEventType = EventType.COUNT;
                parse(record, col);
                //按应用版本分类
                if (list.containsKey(record.mAppVersion)) {
                    list.get(record.mAppVersion).add(record);
                } else {
                    List<EventRecord> item = new ArrayList<EventRecord>();
                    item.add(record);
                    list.put(record.mAppVersion, item);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(col);
        }
        return list;
    }

    /**
     * 删除事件
     */
    public void delete(List<EventRecord> list) {
        deleteList("t_event_count", list);
    }

    /**
     * 查询数据条目
     *
     * @return long
     */
    public long rowCount() {
        return queryEntityNum("t_event_count");
    }

}
