/*
 * Stores user records in the SQLite table t_user and treats a row with a non-empty token as the
 * signed-in user. saveUser writes with replace-on-conflict, and getUser reads the first row whose
 * token is set. clearUserToken nulls a user's token so that getUser no longer returns that row. A
 * fair read-write lock on each instance lets reads run together while writes run alone.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import cn.norvavio.note.model.UserInfo;

public class UserDao implements UserStore {

    private SQLiteDatabase database;
    private ReadWriteLock   lock;

    public UserDao(SQLiteDatabase database) {
        this.database = database;
        this.lock = new ReentrantReadWriteLock(true);
    }

    private ContentValues userToValues(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("t_user_id", user.getId());
        values.put("t_user_nick", user.getNick());
        values.put("t_user_avatar", user.getAvatar());
        values.put("t_user_token", user.getToken());
        return values;
    }

    @Override
    public UserInfo getUser() {
        lock.readLock().lock();
        UserInfo user = null;
        Cursor cursor = null;
        try {
            // Only rows with a token count, so after clearUserToken the row stays but is skipped.
            // When several rows have tokens, the first one SQLite returns is used, and null is
            // returned when none do.
            cursor = database.query("t_user", null,
                    "t_user_token is not null and t_user_token != ''", null, null, null, null);
            if (cursor.moveToFirst()) {
                user = new UserInfo();
                user.setId(cursor.getString(cursor.getColumnIndex("t_user_id")));
                user.setNick(cursor.getString(cursor.getColumnIndex("t_user_nick")));
                user.setAvatar(cursor.getString(cursor.getColumnIndex("t_user_avatar")));
                user.setToken(cursor.getString(cursor.getColumnIndex("t_user_token")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.readLock().unlock();
        }
        return user;
    }

    @Override
    public boolean saveUser(UserInfo user) {
        lock.writeLock().lock();
        try {
            // insertWithOnConflict returns -1 on failure, which becomes false. With
            // CONFLICT_REPLACE, a row that breaks a uniqueness constraint of t_user replaces the
            // existing one.
            long id = database.insertWithOnConflict(
                    "t_user", null, userToValues(user), SQLiteDatabase.CONFLICT_REPLACE);
            return -1L != id;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean clearUserToken(String userId) {
        lock.writeLock().lock();
        try {
            // Returns true even when no row has this id.
            String sql = "update t_user set t_user_token = null where t_user_id = ? ";
            database.execSQL(sql, new Object[] {userId});
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }
}
