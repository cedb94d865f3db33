/*
 * Hands out one shared data-access object per string key, all built on the single writable SQLite
 * connection that the constructor opens through NoteDatabaseHelper. getDao checks an in-memory map
 * first and calls createDao only on a miss, so every caller asking for the same key gets the same
 * object. createDao turns the key into an index and the index into a concrete DAO; an unknown key
 * yields null.
 */
package cn.norvavio.note.db;

import android.database.sqlite.SQLiteDatabase;

import androidx.collection.SimpleArrayMap;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.dao.AttachmentUploadDaoImpl;
import cn.norvavio.note.dao.GroupDaoImpl;
import cn.norvavio.note.dao.NoteDaoImpl;
import cn.norvavio.note.dao.RemindDaoImpl;
import cn.norvavio.note.dao.ThemeDao;
import cn.norvavio.note.dao.UserDao;

public class DaoManager {

    /**
     * Created eagerly during class initialization, so the database is opened the first time
     * DaoManager is touched, on whichever thread that happens.
     */
    private static DaoManager instance = new DaoManager();
    private SimpleArrayMap<String, Object> cache = new SimpleArrayMap<>();
    private NoteDatabaseHelper helper;
    private SQLiteDatabase database;

    public static DaoManager getInstance() {
        return instance;
    }

    private DaoManager() {
        helper = new NoteDatabaseHelper(AppBase.getInstance());
        database = helper.getWritableDatabase();
    }

    private Object createDao(String key) {
        int c = -1;
        switch (key) {
            case "NOTE":
                c = 0;
                break;
            case "USER":
                c = 1;
                break;
            case "ATTACHMENT":
                c = 2;
                break;
            case "REMIND":
                c = 3;
                break;
            case "GROUP":
                c = 4;
                break;
            case "THEME":
                c = 5;
                break;
            default:
                break;
        }
        switch (c) {
            case 0:
                return new NoteDaoImpl(database);
            case 1:
                return new UserDao(database);
            case 2:
                return new AttachmentUploadDaoImpl(database);
            case 3:
                return new RemindDaoImpl(database);
            case 4:
                return new GroupDaoImpl(database);
            case 5://主题库
                return new ThemeDao(database);
            default:
                break;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getDao(String key) {
        Object dao = cache.get(key);
        // A cached null reads as a miss, so for an unknown key createDao runs again on every call.
        if (dao == null) {
            dao = createDao(key);
            cache.put(key, dao);
        }
        // Unchecked: the caller's T must match the class created for the key, or a
        // ClassCastException surfaces where the result is assigned.
        return (T) dao;
    }
}
