/*
 * Opens the statistics database through one shared helper and defines its tables. Each table
 * starts with an autoincrement id and ends with created, updated and app_version columns.
 */
package com.velberia.support.stat.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velberia.support.stat.config.FrequentAgent;

/**
 * The SDK's event store: one table per kind of record, with the columns the DAOs write and read.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * The database file name; changing it starts a new, empty database.
     */
    private static final String DB_NAME = "stat_events.db";
    private static final int DB_VERSION = 1;
    private static DBOpenHelper instance;

    private DBOpenHelper() {
        super(FrequentAgent.mConf.getContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads asking at once cannot both build a helper.
     */
    public static synchronized DBOpenHelper getInstance() {
        if (instance == null) {
            instance = new DBOpenHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event_general (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_name TEXT, event_time TEXT, event_params TEXT, session_id TEXT, event_logic_id TEXT, "
                + "created INTEGER, updated INTEGER, app_version TEXT)");
        // Stores a count per event name and time instead of one row per occurrence.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event_count (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_name TEXT, event_time TEXT, event_count INTEGER, "
                + "created INTEGER, updated INTEGER, app_version TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_event_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_name TEXT, event_time TEXT, created INTEGER, updated INTEGER, app_version TEXT)");
        // Keeps a count with the first and latest times for each exception key.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_exception (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "exception_key TEXT, exception_count INTEGER, exception_stack TEXT, exception_extend TEXT, "
                + "exception_first_time INTEGER, exception_current_time INTEGER, "
                + "created INTEGER, updated INTEGER, app_version TEXT)");
    }

    /**
     * With DB_VERSION at 1 this is not called; raising the version calls it, and since it does
     * nothing, existing tables keep their old columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
