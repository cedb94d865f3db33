/*
 * Persists general events to t_event_general, with their parameters stored as a JSON string, and
 * reads them all back. add serializes mOriginParams through getJsonParam. getEventGeneralList
 * rebuilds each record's map with transOriginParams and groups the records by app version. delete
 * removes rows by id through BaseDao.deleteList.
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

import org.json.JSONObject;

/**
 * 数据可以进行相关操作类
 *
 */
public class EventGeneralDao extends BaseDao {
    private EventGeneralDao() {}

    public static EventGeneralDao getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        private static EventGeneralDao sInstance = new EventGeneralDao();
    }

    /**
     * 添加一条常规事件数据
     */
    public void add(EventRecord record) {
        SQLiteDatabase db = getWritableDB();
        final long time = FrequentAgent.regulateTime();
        // Only the parameter values that getJsonParam keeps are stored, so non-string scalars in
        // the map are lost at this point.
        JSONObject dataJson = record.getJsonParam();
        String dataParam = dataJson == null ? "" : dataJson.toString();
        ContentValues values = new ContentValues();
        values.put("event_name", record.mEventName);
        values.put("event_time", record.mEventTime);
        values.put("event_params", dataParam);
        values.put("session_id", record.mSessionId);
        values.put("event_logic_id", record.mEventLogicId);
        values.put("created", time);
        values.put("updated", time);
        values.put("app_version", record.mAppVersion);
        db.insert("t_event_general", null, values);
    }

    /**
     * 查询事件列表
     */
    public Map<String, List<EventRecord>> getEventGeneralList() {
        String[] col = new String[]{
                "id",
                "event_name",
                "event_time",
                "event_params",
                "session_id",
                "event_logic_id",
                "app_version"};
        Cursor cur = null;
        Map<String, List<EventRecord>> forMap = new HashMap<String, List<EventRecord>>();
        try {
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String selection = null;
            String[] selectionArg = null;
            String[] columns = col;
            final SQLiteDatabase db = getReadableDB();
            // With no filter and no order given, every row is read in whatever order SQLite
            // returns.
            cur = db.query("t_event_general", columns, selection, selectionArg, groupBy, having, orderBy);
            EventRecord record;
            while (cur != null && cur.moveToNext()) {
                record = new EventRecord();
                record.mEventId = cur.getInt(0);
                record.mEventName = cur.getString(1);
                record.mEventTime = cur.getLong(2);
                // The stored JSON string is parsed back into strings, maps and lists. A string
                // that fails to parse gives the record an empty map.
                record.mOriginParams = record.transOriginParams(cur.getString(3));
                record.mSessionId = cur.getString(4);
                record.mEventLogicId = cur.getString(5);
                record.mAppVersion = cur.getString(6);
                /** 以版本号作为区分条件 **/
                if (forMap.containsKey(record.mAppVersion)) {
                    forMap.get(record.mAppVersion).add(record);
                } else {
                    List<EventRecord> forList = new ArrayList<EventRecord>();
                    forList.add(record);
                    forMap.put(record.mAppVersion, forList);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the groups built so far are still returned.
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(cur);
        }
        return forMap;
    }

    /**
     * 删除事件集合
     */
    public void delete(List<EventRecord> list) {
        deleteList("t_event_general", list);
    }

    /**
     * 查询数据条目
     *
     * @return long
     */
    public long rowCount() {
        return queryEntityNum("t_event_general");
    }
}
