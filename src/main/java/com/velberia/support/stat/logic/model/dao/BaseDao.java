/*
 * Gives the DAO subclasses shared access to the database held by the DBOpenHelper singleton. It
 * also provides the helpers they build on: closing cursors, counting rows, deleting records by id
 * and clearing tables. Each call fetches the database from the helper again instead of keeping a
 * reference.
 */
package com.velberia.support.stat.logic.model.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velberia.support.stat.db.DBOpenHelper;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.List;

/**
 * 事件记录基类
 *
 */
class BaseDao {

    /**
     * 获取可读数据库
     *
     * @return SQLiteDatabase 可读数据库
     */
    public SQLiteDatabase getReadableDB() {
        return DBOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * 获取可写数据库
     *
     * @return SQLiteDatabase 可写数据库
     */
    public SQLiteDatabase getWritableDB() {
        return DBOpenHelper.getInstance().getWritableDatabase();
    }

    /**
     * 关闭游标数据
     *
     * @param col 游标数据
     */
    public void closeCursor(Cursor col) {
        if (col != null) {
            col.close();
        }
    }

    /**
     * 删除列表
     *
     * @param tableName 表名
     * @param list      删除集合
     */
    public void deleteList(String tableName, List<EventRecord> list) {
        if (!Utils.isEmpty(list)) {
            final int LISTSIZE = list.size();
            StringBuilder delSql = new StringBuilder(32);
            // Builds a single statement from the records' mEventId values. For example, ids 3 and
            // 7 on t_event_count give "delete from t_event_count where id in (3,7)". A null or
            // empty list issues nothing, so callers must pass records read from this table with
            // their ids filled.
            delSql.append("delete from ").append(tableName).append(" where ").append("id").append(" in ").append("(");
            for (int i = 0; i < LISTSIZE; i++) {
                delSql.append(list.get(i).mEventId);
                if (i < LISTSIZE - 1) {
                    delSql.append(",");
                }
            }
            delSql.append(")");
            getWritableDB().execSQL(delSql.toString());
            LogUtil.d("delete sql is: {}", delSql.toString());
        }
    }

    /**
     * 查询实体条目
     *
     * @param tableName 表名
     */
    protected long queryEntityNum(String tableName) {
        // Counts every row of the named table through DatabaseUtils.queryNumEntries on the
        // readable database.
        return DatabaseUtils.queryNumEntries(getReadableDB(), tableName);
    }

    /**
     * 删除所有
     */
    public void deleteAll() {
        StringBuilder delSql = new StringBuilder();
        // Clears t_event_general, t_event_count and t_exception as three separate statements with
        // no transaction, so a failure part-way leaves the earlier tables already emptied.
        delSql.append("delete from ").append("t_event_general");
        getWritableDB().execSQL(delSql.toString());
        LogUtil.d("delete sql is: {}", delSql.toString());

        // setLength(0) empties the builder so that each statement starts from nothing.
        delSql.setLength(0);
        delSql.append("delete from ").append("t_event_count");
        getWritableDB().execSQL(delSql.toString());
        LogUtil.d("delete sql is: {}", delSql.toString());

        delSql.setLength(0);
        delSql.append("delete from ").append("t_exception");
        getWritableDB().execSQL(delSql.toString());
        LogUtil.d("delete sql is: {}", delSql.toString());
    }
}
