/*
 * Stores exception records in the t_exception table, one row per exception_key with a running
 * count. addOrUpdate is the write path: it looks the key up through getByExceptionKey, then either
 * raises the count and latest time with update or inserts a fresh row with add. getAllExceptions
 * reads every row back grouped by app_version, and delete removes rows by id, so the records
 * passed to delete need ids read from the table. One shared instance comes from getInstance
 * through a holder class.
 */
package com.velberia.support.stat.logic.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velberia.support.stat.logic.model.ExceptionRecord;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionDao extends BaseDao {

    /**
     * Column order here fixes the cursor indices read in parse, so adding or reordering a column
     * means changing both together.
     */
    private static final String[] COLUMNS = new String[]{
            "id",
            "exception_key",
            "exception_count",
            "exception_stack",
            "exception_extend",
            "exception_first_time",
            "exception_current_time",
            "app_version"
    };

    private ExceptionDao() {
    }

    /**
     * The new row's count always starts at 1, whatever mExceptionCount the record carries; the id
     * column is not written here.
     */
    private void add(ExceptionRecord record) {
        SQLiteDatabase db = getWritableDB();
        ContentValues values = new ContentValues();
        values.put("exception_key", record.mExceptionKey);
        values.put("exception_count", 1);
        values.put("exception_stack", record.mExceptionStack);
        values.put("exception_extend", record.mExceptionExtend);
        values.put("exception_first_time", record.mExceptionFirstTime);
        values.put("exception_current_time", record.mExceptionCurrentTime);
        values.put("app_version", record.mAppVersion);
        db.insert("t_exception", null, values);
    }

    /**
     * Returns the first row matching the key, or null when none matches or the query throws; the
     * exception is only logged, so addOrUpdate then treats the key as new and inserts.
     */
    private ExceptionRecord getByExceptionKey(String exceptionKey) {
        ExceptionRecord result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDB();
            String selection = "exception_key = ?";
            String[] selectionArgs = new String[]{exceptionKey};
            cursor = db.query("t_exception", COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ExceptionRecord();
                parse(result, cursor);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public static ExceptionDao getInstance() {
        return ExceptionDao.InstanceHolder.sInstance;
    }

    /**
     * Reads by column index, so the cursor must come from a query using COLUMNS.
     */
    private void parse(ExceptionRecord result, Cursor cursor) {
        result.id = cursor.getInt(0);
        result.mExceptionKey = cursor.getString(1);
        result.mExceptionCount = cursor.getInt(2);
        result.mExceptionStack = cursor.getString(3);
        result.mExceptionExtend = cursor.getString(4);
        result.mExceptionFirstTime = cursor.getLong(5);
        result.mExceptionCurrentTime = cursor.getLong(6);
        result.mAppVersion = cursor.getString(7);
    }

    /**
     * Writes back only the count and latest time, matched by row id; the stack, extend data, first
     * time and app version stored at insert stay unchanged.
     */
    private void update(ExceptionRecord record) {
        SQLiteDatabase db = getWritableDB();

        ContentValues values = new ContentValues();
        values.put("exception_count", record.mExceptionCount);
        values.put("exception_current_time", record.mExceptionCurrentTime);

        String whereClause = "id = ?";
        String[] whereArgs = new String[]{String.valueOf(record.id)};

        db.update("t_exception", values, whereClause, whereArgs);
    }

    /**
     * For a key already stored with count 2, the stored record gets count 3 and the incoming
     * current time; the incoming record's own count and other fields are ignored. An unseen key is
     * inserted as given.
     */
    public void addOrUpdate(ExceptionRecord record) {
        ExceptionRecord r = getByExceptionKey(record.mExceptionKey);
        if (r != null) {
            r.mExceptionCount++;
            r.mExceptionCurrentTime = record.mExceptionCurrentTime;
            update(r);
        } else {
            add(record);
        }
    }

    /**
     * Builds one statement from the records' ids; for ids 3 and 7 it runs "delete from t_exception
     * where id in (3,7)". Nothing runs for a list Utils.isEmpty treats as empty.
     */
    public void delete(List<ExceptionRecord> records) {
        if (!Utils.isEmpty(records)) {
            int size = records.size();
            StringBuilder sql = new StringBuilder(32);
            sql.append("delete from ");
            sql.append("t_exception");
            sql.append(" where id in ");
            sql.append("(");

            for (int i = 0; i < size; i++) {
                sql.append(records.get(i).id);
                if (i < size - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");

            SQLiteDatabase db = getWritableDB();
            db.execSQL(sql.toString());
            LogUtil.d("delete exception sql is: {}", new Object[]{sql.toString()});
        }

    }

    /**
     * Groups rows into one list per app_version, in cursor order. On a query or read error the
     * error is logged and whatever was grouped so far is returned, so the map is never null.
     */
    public Map<String, List<ExceptionRecord>> getAllExceptions() {
        Map<String, List<ExceptionRecord>> exceptions = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDB();
            cursor = db.query(
                    "t_exception",
                    COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            while (cursor != null && cursor.moveToNext()) {
                ExceptionRecord record = new ExceptionRecord();
                parse(record, cursor);

                List<ExceptionRecord> records;
                if (exceptions.containsKey(record.mAppVersion)) {
                    records = exceptions.get(record.mAppVersion);
                    records.add(record);
                } else {
                    records = new ArrayList<>();
                    records.add(record);
                    exceptions.put(record.mAppVersion, records);
                }
            }

        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        } finally {
            closeCursor(cursor);
        }
        return exceptions;
    }

    private static final class InstanceHolder {
        private static ExceptionDao sInstance = new ExceptionDao();

        private InstanceHolder() {
        }
    }

}
