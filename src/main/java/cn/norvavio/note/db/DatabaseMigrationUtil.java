/*
 * Carries an older database, whose tables lack a user-id column, over to the schema keyed by item
 * id plus user id. rebuildTables renames each affected table to an old_ copy and recreates it
 * through NoteDatabaseHelper. It then copies rows across with a filler value in the new user-id
 * position and seeds the upload queues, each copy statement in its own try so one failure leaves
 * the rest to run. Afterwards each note's folder is moved from the files root into the per-user
 * location. hasColumn lets the caller tell whether the rebuild is needed.
 */
package cn.norvavio.note.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;

public class DatabaseMigrationUtil {

    /**
     * Returns the folder named after the note id directly under the files root, removing a plain
     * file of that name first and creating the folder if it is absent, so the caller gets a
     * directory path to rename.
     */
    private static File ensureNoteDir(Context context, String noteId) {
        File root = FileUtils.getFilesRoot(context);
        File dir = new File(root, noteId);
        if (dir.exists() && dir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(dir);
        }
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Renames tableName to old_tableName. An error is only printed; the later INSERT ... FROM old_
     * for that table then fails and is caught in the same way. The transaction is ended either
     * way.
     */
    private static void renameTable(SQLiteDatabase db, String tableName) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO old_" + tableName);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Renaming must come before each create: the create statements use IF NOT EXISTS, so while the
     * old table still held the name the new shape would never be built. t_note_sync and
     * t_note_upload_delete are recreated with no rows copied in.
     */
    public static void rebuildTables(NoteDatabaseHelper helper, SQLiteDatabase db) {
        //修改表名
        renameTable(db, "t_note_core");

        //新建笔记管理信息表
        helper.createNoteCoreTable(db);

        renameTable(db, "t_note_property");
        helper.createNotePropertyTable(db);

        renameTable(db, "t_group");
        helper.createGroupTable(db);

        renameTable(db, "t_note_sync");
        helper.createNoteSyncTable(db);

        renameTable(db, "t_note_upload_core");
        helper.createNoteUploadCoreTable(db);

        renameTable(db, "t_note_upload_property");
        helper.createNoteUploadPropertyTable(db);

        renameTable(db, "t_note_upload_delete");
        helper.createNoteUploadDeleteTable(db);

        try {
            // Columns are matched by position: the literal in second place fills the new user-id
            // column and the rest keep their old order.
            db.execSQL("INSERT INTO t_note_core SELECT t_note_core_id, \"\", t_note_core_title, t_note_core_summary, t_note_core_thumbnails_file_key, t_note_core_version, t_note_core_update_time FROM old_t_note_core");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // The old deleted flag lands in the new t_note_property_invalid column by position.
            db.execSQL("INSERT INTO t_note_property SELECT t_note_property_id, \"\", t_note_property_star, t_note_property_remind_time, t_note_property_remind_cycle, t_note_property_group_id, t_note_property_version, t_note_property_update_time, t_note_property_deleted FROM old_t_note_property");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // group_deleted fills group_invalid, and the trailing 1 fills group_upload_status.
            db.execSQL("INSERT INTO t_group SELECT group_id, \"\", group_name, group_order, group_deleted, group_update_time, 1 FROM old_t_group");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // Every migrated note is queued for a core upload with update index, last fail time
            // and fail number all zero.
            db.execSQL("INSERT INTO t_note_upload_core SELECT t_note_core_id, \"\", 0, 0, 0 FROM old_t_note_core");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            db.execSQL("INSERT INTO t_note_upload_property SELECT t_note_property_id, \"\", 0, 0, 0 FROM old_t_note_property");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // Notes in the recycle bin get an upload-and-delete record instead, as deleteNote gives a
            // note with pending changes: content and property go up, then the server deletes it.
            helper.createNoteUploadUpdateDeleteTable(db);
            // Bound values in order: user-id filler, content 1, property 1, last fail time 0, fail
            // number 0; the final 1 selects rows whose old deleted flag is 1.
            db.execSQL("INSERT INTO t_note_upload_update_delete SELECT t_note_property_id, ?, ?, ?, ?, ? FROM old_t_note_property WHERE t_note_property_deleted = ?", new Object[]{"", 1, 1, 0, 0, 1});
            // Removing those ids from the plain upload queues leaves each recycled note in the
            // update-delete queue alone; the match is on id only.
            db.execSQL("DELETE FROM t_note_upload_core WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_update_delete)");
            db.execSQL("DELETE FROM t_note_upload_property WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_update_delete)");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // 将笔记的目录调整过来
        Cursor cursor = db.query("t_note_core", new String[]{"t_note_core_id"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            try {
                String noteId = cursor.getString(cursor.getColumnIndex("t_note_core_id"));
                if (!TextUtils.isEmpty(noteId)) {
                    File oldDir = ensureNoteDir(AppBase.getInstance(), noteId);
                    // The folder found or made at the files root is moved under the path
                    // FileUtils.getUserDir gives for this note.
                    File newLoginDir = FileUtils.getUserDir(AppBase.getInstance(), null, noteId);
                    oldDir.renameTo(newLoginDir);
                }
            } catch (Throwable t2) {
                // 先捕获住，迁移失败的不影响全局迁移过程
            }
        }
        cursor.close();
    }

    // Returns whether the table has a column with the given name.
    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean exist = false;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs; a missing table throws, is logged, and yields
            // false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                exist = true;
            }
        } catch (Exception e) {
            LogUtil2.warn("Note", "checkColumnExists1..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exist;
    }
}
