/*
 * Opens the app's SQLite file at schema version 4 and defines every table the DAOs use. A fresh
 * install runs onCreate, which builds all twelve tables at their current shape; an existing file
 * at a lower version runs onUpgrade, which applies each step from the stored version up to 4 in
 * order. Most note, group and theme tables are keyed on an item id together with a user id, so one
 * file can hold rows for several accounts. Every create method uses IF NOT EXISTS, which lets the
 * migration and later steps call them again without error but also leaves an existing table's
 * columns as they are.
 */
package cn.norvavio.note.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NoteDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "wpsnote.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; any new step needs its
     * own case there, since unknown versions fall to the default and do nothing.
     */
    private static final int DB_VERSION = 4;

    public NoteDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Skips the rebuild when t_note_core already has the user-id column, so a file whose tables
     * were already rebuilt is not renamed and copied a second time.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        boolean hasUserIdColumn = DatabaseMigrationUtil.hasColumn(db, "t_note_core", "t_note_core_user_id");
        if (hasUserIdColumn) {
            return;
        }
        DatabaseMigrationUtil.rebuildTables(this, db);
    }

    /**
     * Only adds t_theme; existing tables keep their rows.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        createThemeTable(db);
    }

    /**
     * An upgrade from version 1 already gets this table inside rebuildTables, so here IF NOT
     * EXISTS makes the call a no-op; from version 3 it creates the table.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        createNoteUploadUpdateDeleteTable(db);
    }

    protected void createAttachmentUploadTable(SQLiteDatabase db) {
        // Keyed on the file path alone, with no user id in the key, so a path can appear in only
        // one row across all user ids.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_attachment_upload("
                + "t_attachment_upload_path VARCHAR PRIMARY KEY,"
                + "t_attachment_upload_file_key VARCHAR,"
                + "t_attachment_upload_user_id VARCHAR,"
                + "t_attachment_upload_last_fail_time LONG,"
                + "t_attachment_upload_fail_number INT"
                + ")");
    }

    protected void createNoteCoreTable(SQLiteDatabase db) {
        // SQLite does not enforce the 32 in VARCHAR(32); under its type-name rules LONG gives
        // NUMERIC affinity, which still stores whole-number times as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_core("
                + "t_note_core_id VARCHAR(32),"
                + "t_note_core_user_id VARCHAR,"
                + "t_note_core_title VARCHAR,"
                + "t_note_core_summary VARCHAR,"
                + "t_note_core_thumbnails_file_key VARCHAR,"
                + "t_note_core_version INT,"
                + "t_note_core_update_time LONG,"
                + "PRIMARY KEY (t_note_core_id, t_note_core_user_id)"
                + ")");
    }

    protected void createGroupTable(SQLiteDatabase db) {
        // Rows copied in by the migration get group_upload_status 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_group("
                + "group_id VARCHAR(32),"
                + "group_user_id VARCHAR,"
                + "group_name VARCHAR,"
                + "group_order INT,"
                + "group_invalid INT,"
                + "group_update_time LONG,"
                + "group_upload_status INT,"
                + "PRIMARY KEY (group_id, group_user_id)"
                + ")");
    }

    protected void createNoteSyncTable(SQLiteDatabase db) {
        // Holds one row per note and user with the local core and property versions beside the
        // server's note and info versions, plus retry bookkeeping in the last fail time and fail
        // number columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_sync("
                + "t_note_sync_id VARCHAR(32),"
                + "t_note_sync_user_id VARCHAR,"
                + "t_note_sync_title VARCHAR,"
                + "t_note_sync_summary VARCHAR,"
                + "t_note_sync_thumbnails_file_key VARCHAR,"
                + "t_note_sync_core_update_time LONG,"
                + "t_note_sync_star TINYINT,"
                + "t_note_sync_remind_time BIGINT,"
                + "t_note_sync_remind_cycle TINYINT,"
                + "t_note_sync_group_id VARCHAR(32),"
                + "t_note_sync_core_version INT,"
                + "t_note_sync_property_version INT,"
                + "t_note_sync_property_update_time LONG,"
                + "t_note_sync_server_note_version INT,"
                + "t_note_sync_server_info_version INT,"
                + "t_note_sync_last_fail_time LONG,"
                + "t_note_sync_fail_number INT,"
                + "PRIMARY KEY (t_note_sync_id, t_note_sync_user_id)"
                + ")");
    }

    protected void createNoteUploadCoreTable(SQLiteDatabase db) {
        // The core, property, delete and update-delete upload tables all use the same
        // t_note_upload_ id, user id and fail column names, keyed the same way.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_upload_core("
                + "t_note_upload_id VARCHAR(32),"
                + "t_note_upload_user_id VARCHAR,"
                + "t_note_upload_update_index INT,"
                + "t_note_upload_last_fail_time LONG,"
                + "t_note_upload_fail_number INT,"
                + "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id)"
                + ")");
    }

    protected void createNoteUploadDeleteTable(SQLiteDatabase db) {
        // Unlike the core and property queues, this one has no update index column.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_upload_delete("
                + "t_note_upload_id VARCHAR(32),"
                + "t_note_upload_user_id VARCHAR,"
                + "t_note_upload_last_fail_time LONG,"
                + "t_note_upload_fail_number INT,"
                + "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id)"
                + ")");
    }

    protected void createNoteUploadPropertyTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_upload_property("
                + "t_note_upload_id VARCHAR(32),"
                + "t_note_upload_user_id VARCHAR,"
                + "t_note_upload_update_index INT,"
                + "t_note_upload_last_fail_time LONG,"
                + "t_note_upload_fail_number INT,"
                + "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id)"
                + ")");
    }

    protected void createNoteUploadUpdateDeleteTable(SQLiteDatabase db) {
        // Adds two INT columns, content and property, to the delete queue's shape; the migration
        // fills both with 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_upload_update_delete("
                + "t_note_upload_id VARCHAR(32),"
                + "t_note_upload_user_id VARCHAR,"
                + "t_note_upload_content INT,"
                + "t_note_upload_property INT,"
                + "t_note_upload_last_fail_time LONG,"
                + "t_note_upload_fail_number INT,"
                + "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id)"
                + ")");
    }

    protected void createNotePropertyTable(SQLiteDatabase db) {
        // The migration copies the old table's deleted flag into t_note_property_invalid by
        // position.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_note_property("
                + "t_note_property_id VARCHAR(32),"
                + "t_note_property_user_id VARCHAR,"
                + "t_note_property_star TINYINT,"
                + "t_note_property_remind_time BIGINT,"
                + "t_note_property_remind_cycle TINYINT,"
                + "t_note_property_group_id VARCHAR(32),"
                + "t_note_property_version INT,"
                + "t_note_property_update_time LONG,"//时间戳
                + "t_note_property_invalid INT,"
                + "PRIMARY KEY (t_note_property_id, t_note_property_user_id)"
                + ")");
    }

    protected void createRemindTable(SQLiteDatabase db) {
        // Keyed on the note id alone, so each note holds at most one request code.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_remind("
                + "t_remind_note_id VARCHAR(32) PRIMARY KEY,"
                + "t_remind_request_code INT"
                + ")");
    }

    protected void createThemeTable(SQLiteDatabase db) {
        // Columns line up with ThemeInfo's fields, except previews, which is a list there and a
        // single VARCHAR here; the key pairs theme id with user id.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_theme("
                + "theme_id VARCHAR,"
                + "theme_name VARCHAR,"
                + "theme_inner_name VARCHAR,"
                + "theme_tag VARCHAR,"
                + "theme_category VARCHAR,"
                + "theme_remarks VARCHAR,"
                + "theme_desc VARCHAR,"
                + "theme_thumbnail VARCHAR,"
                + "theme_filling_color_1 VARCHAR,"
                + "theme_filling_color_2 VARCHAR,"
                + "theme_filling_color_3 VARCHAR,"
                + "theme_filling_color_4 VARCHAR,"
                + "theme_filling_color_5 VARCHAR,"
                + "theme_filling_color_6 VARCHAR,"
                + "theme_filling_color_7 VARCHAR,"
                + "theme_filling_color_8 VARCHAR,"
                + "theme_filling_color_9 VARCHAR,"
                + "theme_filling_color_10 VARCHAR,"
                + "theme_filling_color_11 VARCHAR,"
                + "theme_filling_color_12 VARCHAR,"
                + "theme_filling_color_13 VARCHAR,"
                + "theme_filling_color_14 VARCHAR,"
                + "theme_filling_color_15 VARCHAR,"
                + "theme_filling_color_16 VARCHAR,"
                + "theme_filling_color_17 VARCHAR,"
                + "theme_filling_color_18 VARCHAR,"
                + "theme_filling_color_19 VARCHAR,"
                + "theme_filling_color_20 VARCHAR,"
                + "theme_txt_color_1 VARCHAR,"
                + "theme_txt_color_2 VARCHAR,"
                + "theme_txt_color_3 VARCHAR,"
                + "theme_txt_color_4 VARCHAR,"
                + "theme_txt_color_5 VARCHAR,"
                + "theme_txt_color_6 VARCHAR,"
                + "theme_txt_color_7 VARCHAR,"
                + "theme_txt_color_8 VARCHAR,"
                + "theme_txt_color_9 VARCHAR,"
                + "theme_txt_color_10 VARCHAR,"
                + "theme_previews VARCHAR,"
                + "theme_url VARCHAR,"
                + "theme_client_version INT,"//主题兼容的客户端版本
                + "theme_channel VARCHAR,"//渠道
                + "theme_type INT,"//类型
                + "theme_create_time LONG,"//创建时间
                + "theme_modify_time LONG,"//主题修改时间
                + "theme_md5 VARCHAR,"//主题的MD5
                + "theme_invalid INT,"//是否失效
                + "theme_version INT,"//主题版本
                + "theme_status_bar_translucent INT,"//状态栏是否透明
                + "theme_background_use_image INT,"//背景是否使用图片
                + "theme_active INT,"//是否使用
                + "theme_user_id VARCHAR,"
                + "PRIMARY KEY (theme_id, theme_user_id)"
                + ")");
    }

    protected void createUserTable(SQLiteDatabase db) {
        // t_user_id is the only key column, so there is one row per user id.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_user("
                + "t_user_id VARCHAR PRIMARY KEY,"
                + "t_user_nick VARCHAR,"
                + "t_user_avatar VARCHAR,"
                + "t_user_token VARCHAR"
                + ")");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table references another, so the order of these calls carries no constraint.
        createNoteCoreTable(db);
        createNotePropertyTable(db);
        createNoteSyncTable(db);
        createNoteUploadCoreTable(db);
        createNoteUploadPropertyTable(db);
        createNoteUploadDeleteTable(db);
        createNoteUploadUpdateDeleteTable(db);
        createAttachmentUploadTable(db);
        createUserTable(db);
        createRemindTable(db);
        createGroupTable(db);
        createThemeTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks each version after the stored one; for example 2 to 4 runs upgradeToVersion3 and
        // then upgradeToVersion4, and a case for 1 is never needed since the loop starts at
        // oldVersion + 1.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 2:
                    upgradeToVersion2(db);
                    break;
                case 3:
                    upgradeToVersion3(db);
                    break;
                case 4:
                    upgradeToVersion4(db);
                    break;
                default:
                    break;
            }
        }
    }
}
