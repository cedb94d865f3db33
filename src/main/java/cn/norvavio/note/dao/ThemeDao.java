/*
 * Persists ThemeInfo records in the SQLite table t_theme, with one column per property and the
 * preview list held as a JSON string, and keeps each user's themes apart through the theme_user_id
 * column. Every read builds objects through cursorToTheme and every write goes through
 * themeToValues, so the two mappings must name the same columns. Rows are chosen in two ways:
 * buildThemeQuery pairs a theme id with a user, or with no user, and inline selections pick rows
 * by theme_active. In theme_active, 1 marks the theme in use, and findThumbnailByPair moves that
 * mark. Each public method holds this instance's read-write lock for its whole body: listing,
 * lookup and existence checks share the read lock, while saving, deactivating and activating take
 * the write lock.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.db.SqlUtils;
import cn.norvavio.note.model.ThemeInfo;

public class ThemeDao implements ThumbnailDao {

    private SQLiteDatabase database;
    /**
     * Fair mode (true) grants the lock to waiting threads roughly in arrival order, so a steady
     * stream of readers cannot keep a writer waiting indefinitely. The lock belongs to this
     * instance, so it only orders calls made through the same ThemeDao.
     */
    private ReadWriteLock lock;

    public ThemeDao(SQLiteDatabase database) {
        this.database = database;
        this.lock = new ReentrantReadWriteLock(true);
    }

    /**
     * Reads the row the cursor currently points at, so the caller must already have moved the
     * cursor onto a row. Every query here passes a null projection, which returns all columns, so
     * each name looked up below is present. Columns are found by name, so their order in the table
     * does not matter. The previews column is turned back into a List<String> with
     * GsonUtils.fromJsonList. Because themeToValues stores the empty string for a null or empty
     * list, that is what this parse receives for themes without previews.
     */
    private ThemeInfo cursorToTheme(Cursor cursor) {
        ThemeInfo theme = new ThemeInfo();
        theme.setId(cursor.getString(cursor.getColumnIndex("theme_id")));
        theme.setName(cursor.getString(cursor.getColumnIndex("theme_name")));
        theme.setInnerName(cursor.getString(cursor.getColumnIndex("theme_inner_name")));
        theme.setTag(cursor.getString(cursor.getColumnIndex("theme_tag")));
        theme.setCategory(cursor.getString(cursor.getColumnIndex("theme_category")));
        theme.setRemarks(cursor.getString(cursor.getColumnIndex("theme_remarks")));
        theme.setDesc(cursor.getString(cursor.getColumnIndex("theme_desc")));
        theme.setThumbnail(cursor.getString(cursor.getColumnIndex("theme_thumbnail")));
        theme.setFillingColor1(cursor.getString(cursor.getColumnIndex("theme_filling_color_1")));
        theme.setFillingColor2(cursor.getString(cursor.getColumnIndex("theme_filling_color_2")));
        theme.setFillingColor3(cursor.getString(cursor.getColumnIndex("theme_filling_color_3")));
        theme.setFillingColor4(cursor.getString(cursor.getColumnIndex("theme_filling_color_4")));
        theme.setFillingColor5(cursor.getString(cursor.getColumnIndex("theme_filling_color_5")));
        theme.setFillingColor6(cursor.getString(cursor.getColumnIndex("theme_filling_color_6")));
        theme.setFillingColor7(cursor.getString(cursor.getColumnIndex("theme_filling_color_7")));
        theme.setFillingColor8(cursor.getString(cursor.getColumnIndex("theme_filling_color_8")));
        theme.setFillingColor9(cursor.getString(cursor.getColumnIndex("theme_filling_color_9")));
        theme.setFillingColor10(cursor.getString(cursor.getColumnIndex("theme_filling_color_10")));
        theme.setFillingColor11(cursor.getString(cursor.getColumnIndex("theme_filling_color_11")));
        theme.setFillingColor12(cursor.getString(cursor.getColumnIndex("theme_filling_color_12")));
        theme.setFillingColor13(cursor.getString(cursor.getColumnIndex("theme_filling_color_13")));
        theme.setFillingColor14(cursor.getString(cursor.getColumnIndex("theme_filling_color_14")));
        theme.setFillingColor15(cursor.getString(cursor.getColumnIndex("theme_filling_color_15")));
        theme.setFillingColor16(cursor.getString(cursor.getColumnIndex("theme_filling_color_16")));
        theme.setFillingColor17(cursor.getString(cursor.getColumnIndex("theme_filling_color_17")));
        theme.setFillingColor18(cursor.getString(cursor.getColumnIndex("theme_filling_color_18")));
        theme.setFillingColor19(cursor.getString(cursor.getColumnIndex("theme_filling_color_19")));
        theme.setFillingColor20(cursor.getString(cursor.getColumnIndex("theme_filling_color_20")));
        theme.setTxtColor1(cursor.getString(cursor.getColumnIndex("theme_txt_color_1")));
        theme.setTxtColor2(cursor.getString(cursor.getColumnIndex("theme_txt_color_2")));
        theme.setTxtColor3(cursor.getString(cursor.getColumnIndex("theme_txt_color_3")));
        theme.setTxtColor4(cursor.getString(cursor.getColumnIndex("theme_txt_color_4")));
        theme.setTxtColor5(cursor.getString(cursor.getColumnIndex("theme_txt_color_5")));
        theme.setTxtColor6(cursor.getString(cursor.getColumnIndex("theme_txt_color_6")));
        theme.setTxtColor7(cursor.getString(cursor.getColumnIndex("theme_txt_color_7")));
        theme.setTxtColor8(cursor.getString(cursor.getColumnIndex("theme_txt_color_8")));
        theme.setTxtColor9(cursor.getString(cursor.getColumnIndex("theme_txt_color_9")));
        theme.setTxtColor10(cursor.getString(cursor.getColumnIndex("theme_txt_color_10")));
        String previews = cursor.getString(cursor.getColumnIndex("theme_previews"));
        theme.setPreviews(GsonUtils.fromJsonList(previews, new TypeToken<List<String>>(){}));
        theme.setUrl(cursor.getString(cursor.getColumnIndex("theme_url")));
        theme.setClientVersion(cursor.getInt(cursor.getColumnIndex("theme_client_version")));
        theme.setChannel(cursor.getString(cursor.getColumnIndex("theme_channel")));
        theme.setType(cursor.getInt(cursor.getColumnIndex("theme_type")));
        theme.setCreateTime(cursor.getLong(cursor.getColumnIndex("theme_create_time")));
        theme.setModifyTime(cursor.getLong(cursor.getColumnIndex("theme_modify_time")));
        theme.setMd5(cursor.getString(cursor.getColumnIndex("theme_md5")));
        // Flags such as theme_invalid, theme_status_bar_translucent and theme_active are kept as
        // ints. findThumbnail and findThumbnailByPair treat theme_active 1 as active, and
        // removeThumbnail and findThumbnailByPair write 0 to deactivate.
        theme.setInvalid(cursor.getInt(cursor.getColumnIndex("theme_invalid")));
        theme.setThemeVersion(cursor.getInt(cursor.getColumnIndex("theme_version")));
        theme.setStatusBarTranslucent(cursor.getInt(cursor.getColumnIndex("theme_status_bar_translucent")));
        theme.setBackgroundUseImage(cursor.getInt(cursor.getColumnIndex("theme_background_use_image")));
        theme.setActive(cursor.getInt(cursor.getColumnIndex("theme_active")));
        theme.setUserId(cursor.getString(cursor.getColumnIndex("theme_user_id")));
        return theme;
    }

    /**
     * Builds the full set of column values for one theme, used for every insert, replace and
     * update. An update therefore rewrites all columns, not only the changed ones. That is why
     * removeThumbnail and findThumbnailByPair first load the whole row with cursorToTheme, change
     * theme_active, and write the complete row back.
     */
    private ContentValues themeToValues(ThemeInfo theme) {
        ContentValues values = new ContentValues();
        values.put("theme_id", theme.getId());
        values.put("theme_name", theme.getName());
        values.put("theme_inner_name", theme.getInnerName());
        values.put("theme_tag", theme.getTag());
        values.put("theme_category", theme.getCategory());
        values.put("theme_remarks", theme.getRemarks());
        values.put("theme_desc", theme.getDesc());
        values.put("theme_thumbnail", theme.getThumbnail());
        values.put("theme_filling_color_1", theme.getFillingColor1());
        values.put("theme_filling_color_2", theme.getFillingColor2());
        values.put("theme_filling_color_3", theme.getFillingColor3());
        values.put("theme_filling_color_4", theme.getFillingColor4());
        values.put("theme_filling_color_5", theme.getFillingColor5());
        values.put("theme_filling_color_6", theme.getFillingColor6());
        values.put("theme_filling_color_7", theme.getFillingColor7());
        values.put("theme_filling_color_8", theme.getFillingColor8());
        values.put("theme_filling_color_9", theme.getFillingColor9());
        values.put("theme_filling_color_10", theme.getFillingColor10());
        values.put("theme_filling_color_11", theme.getFillingColor11());
        values.put("theme_filling_color_12", theme.getFillingColor12());
        values.put("theme_filling_color_13", theme.getFillingColor13());
        values.put("theme_filling_color_14", theme.getFillingColor14());
        values.put("theme_filling_color_15", theme.getFillingColor15());
        values.put("theme_filling_color_16", theme.getFillingColor16());
        values.put("theme_filling_color_17", theme.getFillingColor17());
        values.put("theme_filling_color_18", theme.getFillingColor18());
        values.put("theme_filling_color_19", theme.getFillingColor19());
        values.put("theme_filling_color_20", theme.getFillingColor20());
        values.put("theme_txt_color_1", theme.getTxtColor1());
        values.put("theme_txt_color_2", theme.getTxtColor2());
        values.put("theme_txt_color_3", theme.getTxtColor3());
        values.put("theme_txt_color_4", theme.getTxtColor4());
        values.put("theme_txt_color_5", theme.getTxtColor5());
        values.put("theme_txt_color_6", theme.getTxtColor6());
        values.put("theme_txt_color_7", theme.getTxtColor7());
        values.put("theme_txt_color_8", theme.getTxtColor8());
        values.put("theme_txt_color_9", theme.getTxtColor9());
        values.put("theme_txt_color_10", theme.getTxtColor10());
        // A null or empty preview list is written as the empty string rather than as a JSON array,
        // so a missing list and an empty list are stored the same way. A list holding, say, two
        // image paths is stored as the JSON text produced by GsonUtils.toJson2.
        List<String> previews = theme.getPreviews();
        values.put("theme_previews", previews != null && !previews.isEmpty()
                ? GsonUtils.toJson2(previews) : "");
        values.put("theme_url", theme.getUrl());
        values.put("theme_client_version", theme.getClientVersion());
        values.put("theme_channel", theme.getChannel());
        values.put("theme_type", theme.getType());
        values.put("theme_create_time", theme.getCreateTime());
        values.put("theme_modify_time", theme.getModifyTime());
        values.put("theme_md5", theme.getMd5());
        values.put("theme_invalid", theme.getInvalid());
        values.put("theme_version", theme.getThemeVersion());
        values.put("theme_status_bar_translucent", theme.getStatusBarTranslucent());
        values.put("theme_background_use_image", theme.getBackgroundUseImage());
        values.put("theme_active", theme.getActive());
        values.put("theme_user_id", theme.getUserId());
        return values;
    }

    /**
     * Carries a WHERE clause and its bound arguments together so buildThemeQuery can return both.
     * The number of ? marks in selection must equal selectionArgs.length, or the query fails.
     */
    private class QueryArgs {
        String selection;
        String[] selectionArgs;
    }

    // Selects a theme by id; an empty userId matches themes stored without a user
    private QueryArgs buildThemeQuery(String userId, String id) {
        QueryArgs args = new QueryArgs();
        // With a user, the selection has two placeholders and binds {id, userId}. For example,
        // userId "u1" and id "t9" give {"t9", "u1"}. Without a user, only the id is bound, and the
        // user condition comes from SqlUtils.emptyClause, which takes no argument.
        if (TextUtils.isEmpty(userId)) {
            args.selection = "theme_id = ? and " + SqlUtils.emptyClause("theme_user_id");
            args.selectionArgs = new String[] {id};
        } else {
            args.selection = "theme_id = ? and theme_user_id = ? ";
            args.selectionArgs = new String[] {id, userId};
        }
        return args;
    }

    /**
     * Returns every theme row belonging to the user, active or not, in whatever order SQLite
     * yields, since no orderBy is given. The result is an empty list, not null, when nothing
     * matches. The read lock is taken before the try, so the finally block only unlocks a lock
     * that was actually acquired.
     */
    @Override
    public List<ThemeInfo> listThumbnails(String userId) {
        lock.readLock().lock();
        List<ThemeInfo> themes = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(userId)) {
                cursor = database.query("t_theme", null, SqlUtils.emptyClause("theme_user_id"),
                        null, null, null, null);
            } else {
                cursor = database.query("t_theme", null, "theme_user_id = ? ",
                        new String[] {userId}, null, null, null);
            }
            // The finally block closes the cursor and releases the lock, even when a read fails.
            while (cursor.moveToNext()) {
                ThemeInfo theme = cursorToTheme(cursor);
                themes.add(theme);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.readLock().unlock();
        }
        return themes;
    }

    /**
     * Inserts or updates one theme and returns true whatever happens. The results of insert and
     * update are not inspected, so true does not by itself confirm that a row was written.
     */
    @Override
    public boolean saveThumbnail(ThemeInfo theme) {
        lock.writeLock().lock();
        Cursor cursor = null;
        try {
            String id = theme.getId(), userId = theme.getUserId();
            ContentValues values = themeToValues(theme);
            QueryArgs args = buildThemeQuery(userId, id);
            // Without a user, the row is looked up by id and an empty user column, then updated in
            // place if found or inserted if not, so repeated saves of the same theme keep a single
            // row. Holding the write lock across the query and the write stops another call on
            // this DAO from inserting the same theme in between.
            if (TextUtils.isEmpty(userId)) {
                cursor = database.query(
                        "t_theme", null, args.selection,
                        args.selectionArgs, null, null, null
                );
                if (cursor.moveToFirst()) {
                    database.update("t_theme", values, args.selection, args.selectionArgs);
                } else {
                    database.insert("t_theme", null, values);
                }
            } else {
                // With a user, the whole row is written using CONFLICT_REPLACE. If the insert
                // breaks a uniqueness constraint of t_theme, SQLite deletes the conflicting row
                // and inserts this one; otherwise a new row is added. Replacing an existing theme
                // therefore depends on the table's constraints.
                database.insertWithOnConflict("t_theme", null,
                        themeToValues(theme), SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Marks the matching theme inactive instead of deleting it. The row stays in t_theme and still
     * counts for hasThumbnail and listThumbnails, but findThumbnail no longer returns it. Returns
     * true whether or not a row matched.
     */
    @Override
    public boolean removeThumbnail(String userId, String themeId) {
        lock.writeLock().lock();
        Cursor cursor = null;
        try {
            QueryArgs args = buildThemeQuery(userId, themeId);
            cursor = database.query(
                    "t_theme", null, args.selection,
                    args.selectionArgs, null, null, null
            );
            // Only the first matching row is read. Its values, with theme_active set to 0, are
            // written back through the same selection.
            if (cursor.moveToFirst()) {
                ThemeInfo theme = cursorToTheme(cursor);
                theme.setActive(0);
                database.update("t_theme", themeToValues(theme),
                        args.selection, args.selectionArgs);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * 根据用户ID获取其使用的主题
     *
     * @param userId: 用户ID
     * @return 返回用户正在使用的主题，可能为null
     */
    @Override
    public ThemeInfo findThumbnail(String userId) {
        lock.readLock().lock();
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(userId)) {
                cursor = database.query(
                        "t_theme", null, "theme_active = ? and "
                                + SqlUtils.emptyClause("theme_user_id"),
                        new String[] {"1"}, null, null, null
                );
            } else {
                cursor = database.query(
                        "t_theme", null, "theme_active = ? and theme_user_id = ? ",
                        new String[] {"1", userId}, null, null, null
                );
            }
            ThemeInfo theme = null;
            // If several of the user's rows have theme_active 1, the first one SQLite returns is
            // used. findThumbnailByPair clears every active row of the user before setting the
            // chosen one.
            if (cursor.moveToFirst()) {
                theme = cursorToTheme(cursor);
            }
            return theme;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.readLock().unlock();
        }
    }

    /**
     * 激活给定的主题
     *
     * 首先会将用户当前激活的主题置位非激活状态，然后激活给定的主题
     *
     * @param userId: 用户ID
     * @param themeId: 主题ID
     * @return 返回激活的主题
     */
    @Override
    public ThemeInfo findThumbnailByPair(String userId, String themeId) {
        // Both steps, clearing the old active themes and setting the new one, run under one write
        // lock, so no read through this DAO sees the user between them. For example, user u1 with
        // t1 active calls this with t3: t1 is saved with theme_active 0, t3 with 1, and t3 is
        // returned. If t3 does not exist, t1 is still deactivated and null is returned, leaving u1
        // with no active theme.
        lock.writeLock().lock();

        // 将原来激活的主题置位非激活的
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(userId)) {
                cursor = database.query(
                        "t_theme", null, "theme_active = ? and "
                        + SqlUtils.emptyClause("theme_user_id"),
                        new String[] {"1"}, null, null, null
                );
            } else {
                cursor = database.query(
                        "t_theme", null, "theme_active = ? and theme_user_id = ? ",
                        new String[] {"1", userId}, null, null, null
                );
            }
            // Each active row is rewritten through buildThemeQuery with its own id, so the update
            // touches only that theme. The update is issued while this cursor is still open.
            while (cursor.moveToNext()) {
                ThemeInfo theme = cursorToTheme(cursor);
                theme.setActive(0);
                QueryArgs args = buildThemeQuery(userId, theme.getId());
                database.update(
                        "t_theme", themeToValues(theme), args.selection, args.selectionArgs
                );
            }
            // The first cursor is closed here because the variable is reused for the second query,
            // and the finally block only closes whichever cursor the variable holds last.
            cursor.close();
            // 根据ID查询主题
            ThemeInfo theme = null;
            QueryArgs args = buildThemeQuery(userId, themeId);
            cursor = database.query(
                    "t_theme", null, args.selection, args.selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                theme = cursorToTheme(cursor);
                // The returned object already carries active 1, matching what is written to the
                // row.
                theme.setActive(1);
                database.update("t_theme", themeToValues(theme), args.selection,
                        args.selectionArgs);
            }
            return theme;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.writeLock().unlock();
        }
    }

    /**
     * Reports whether a theme with this id exists for the user, or for no user when userId is
     * empty. theme_active is ignored, because buildThemeQuery adds no condition on it.
     */
    @Override
    public boolean hasThumbnail(String userId, String themeId) {
        lock.readLock().lock();
        Cursor cursor = null;
        try {
            QueryArgs args = buildThemeQuery(userId, themeId);
            cursor = database.query(
                    "t_theme", null, args.selection, args.selectionArgs, null, null, null);
            boolean has = cursor.moveToFirst();
            return has;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            lock.readLock().unlock();
        }
    }

}
