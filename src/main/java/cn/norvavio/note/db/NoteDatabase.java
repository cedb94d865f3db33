/*
 * Defines the app's Room database: one process-wide instance, built on first use, that hands out
 * six DAOs, plus the hand-written upgrade from schema 4 to 5. getInstance builds the database on
 * its first call through createDatabase, which registers MIGRATION_4_5; any other version jump
 * without a migration lets Room drop and recreate the tables. The migration calls twelve
 * package-visible apply methods, and each one forwards to a private migrate method that rebuilds
 * one table. Every rebuild follows the same recipe: create a *_new table with the target schema,
 * patch the old table so its rows fit, copy the rows across, drop the old table and rename the new
 * one into its place.
 */
package cn.norvavio.note.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cn.norvavio.note.db.dao.AttachmentDao;
import cn.norvavio.note.db.dao.GroupDao;
import cn.norvavio.note.db.dao.NoteCoreDao;
import cn.norvavio.note.db.dao.RemindDao;
import cn.norvavio.note.db.dao.ThemeDao;
import cn.norvavio.note.db.dao.UserDao;

/**
 * Abstract so Room can generate the concrete subclass that implements the DAO accessors and opens
 * the SQLite file; the rest of the app gets the database through getInstance.
 */
public abstract class NoteDatabase extends RoomDatabase {
    /**
     * Holds the shared database once it is built. volatile makes the reference written inside the
     * synchronized getInstance visible to any thread that reads it later. It stays null until the
     * first getInstance call, and nothing in this class clears it.
     */
    private static volatile NoteDatabase instance;

    /**
     * Returns the shared database and builds it on the first call. The whole method is
     * synchronized on the class, so two threads racing on the first call cannot build two
     * databases, and every later call still takes the lock. Only the first caller's context is
     * used; contexts passed on later calls are ignored.
     */
    public static synchronized NoteDatabase getInstance(Context context) {
        // The field is null only before the first successful build. If createDatabase throws, the
        // field stays null and the next call tries again.
        if (instance == null) {
            instance = createDatabase(context);
        }
        return instance;
    }

    /**
     * Configures the builder for the named file. allowMainThreadQueries lets DAO calls run on the
     * UI thread without Room throwing. fallbackToDestructiveMigration makes Room wipe and recreate
     * all tables when an upgrade has no registered path, for example from version 3. addMigrations
     * supplies the 4-to-5 path, so that upgrade keeps user data. Room runs the migration when it
     * first opens the file, not when build() returns.
     */
    private static NoteDatabase createDatabase(Context context) {
        return (NoteDatabase) Room.databaseBuilder(context, NoteDatabase.class, "wpsnote.db").allowMainThreadQueries().fallbackToDestructiveMigration().addMigrations(MIGRATION_4_5).build();
    }

    /**
     * Room implements these six abstract accessors in its generated subclass; callers reach them
     * through the instance returned by getInstance.
     */
    public abstract NoteCoreDao getNoteDao();

    public abstract GroupDao getGroupDao();

    public abstract ThemeDao getThemeDao();

    public abstract UserDao getUserDao();

    public abstract AttachmentDao getAttachmentDao();

    public abstract RemindDao getRemindDao();

    // Schema 4 -> 5: each table is rebuilt with its new primary key, dropping rows with empty or duplicate ids.
    static Migration MIGRATION_4_5 = new Migration(4, 5) {
        // Room calls this once, when it opens a file stored at version 4 while the app expects
        // version 5. On return Room checks the rebuilt tables against the schema it expects, so
        // each *_new table must match the entity definitions column for column.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Each step reads and writes only its own table and its *_new copy, so the order of
            // these calls does not change the result. A statement that throws stops the remaining
            // steps, and the exception propagates out of migrate, so the database is not opened.
            NoteDatabase.applyGroupMigration(database);
            NoteDatabase.applyNoteCoreMigration(database);
            NoteDatabase.applyNotePropertyMigration(database);
            NoteDatabase.applyNoteSyncMigration(database);
            NoteDatabase.applyUserMigration(database);
            NoteDatabase.applyAttachmentMigration(database);
            NoteDatabase.applyRemindMigration(database);
            NoteDatabase.applyUploadDeleteMigration(database);
            NoteDatabase.applyUploadUpdateDeleteMigration(database);
            NoteDatabase.applyUploadCoreMigration(database);
            NoteDatabase.applyUploadPropertyMigration(database);
            NoteDatabase.applyThemeMigration(database);
        }
    };

    /**
     * This method and the eleven apply methods below are package-visible entry points that only
     * forward to the matching private migrate method, so any change to a table's rebuild belongs
     * in that migrate method.
     */
    static void applyGroupMigration(SupportSQLiteDatabase database) {
        migrateGroup(database);
    }

    static void applyNoteCoreMigration(SupportSQLiteDatabase database) {
        migrateNoteCore(database);
    }

    static void applyNotePropertyMigration(SupportSQLiteDatabase database) {
        migrateNoteProperty(database);
    }

    static void applyNoteSyncMigration(SupportSQLiteDatabase database) {
        migrateNoteSync(database);
    }

    static void applyUserMigration(SupportSQLiteDatabase database) {
        migrateUser(database);
    }

    static void applyAttachmentMigration(SupportSQLiteDatabase database) {
        migrateAttachment(database);
    }

    static void applyRemindMigration(SupportSQLiteDatabase database) {
        migrateRemind(database);
    }

    static void applyUploadDeleteMigration(SupportSQLiteDatabase database) {
        migrateUploadDelete(database);
    }

    static void applyUploadUpdateDeleteMigration(SupportSQLiteDatabase database) {
        migrateUploadUpdateDelete(database);
    }

    static void applyUploadCoreMigration(SupportSQLiteDatabase database) {
        migrateUploadCore(database);
    }

    static void applyUploadPropertyMigration(SupportSQLiteDatabase database) {
        migrateUploadProperty(database);
    }

    static void applyThemeMigration(SupportSQLiteDatabase database) {
        migrateTheme(database);
    }

    /**
     * Rebuilds t_group with the composite key (group_id, group_user_id) and two new integer
     * columns. The old table first gets the new columns so the final copy can name them. It then
     * loses rows with blank ids and rows with duplicate ids. Finally its NULLs are replaced so
     * that the NOT NULL columns of group_new accept every remaining row.
     */
    private static void migrateGroup(SupportSQLiteDatabase database) {
        // IF NOT EXISTS means an existing group_new is reused instead of causing an error. Each
        // NOT NULL column here gets its value either from the updates below or from the column
        // defaults added next.
        database.execSQL("CREATE TABLE IF NOT EXISTS group_new (group_id TEXT NOT NULL, group_name TEXT, group_order INTEGER NOT NULL, " +
                "group_invalid INTEGER NOT NULL, group_update_time INTEGER NOT NULL, group_user_id TEXT NOT NULL, " +
                "group_upload_status INTEGER NOT NULL, group_color INTEGER NOT NULL, group_count INTEGER NOT NULL, PRIMARY KEY (group_id, group_user_id))");
        // SQLite accepts ADD COLUMN with NOT NULL only when a non-null DEFAULT is given, so every
        // existing row takes 0. The statement throws if t_group already has the column, so this
        // step expects a true version-4 table; the same holds for the next statement.
        database.execSQL("ALTER TABLE t_group ADD COLUMN group_color INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_group ADD COLUMN group_count INTEGER NOT NULL DEFAULT 0");
        // TRIM catches ids made only of spaces. A row whose group_id is '  ' is removed just like
        // one whose group_id is NULL, so no blank id reaches the new primary key.
        database.execSQL("DELETE FROM t_group WHERE group_id IS NULL OR TRIM(group_id) = ''");
        // Keeps only the highest-rowid row of each repeated group_id. The first subquery lists ids
        // that occur more than once; the second lists the highest rowid among each such id's rows.
        // With rowids 3, 7 and 9 all holding id 'a', 'a' is in the first list and 9 is in the
        // second, so rows 3 and 7 are deleted and row 9 stays. Duplicates are judged by group_id
        // alone, not by the pair that forms the new key.
        database.execSQL("DELETE FROM t_group WHERE group_id IN (SELECT group_id FROM t_group GROUP BY group_id HAVING count(group_id) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_group GROUP BY group_id HAVING count(group_id) > 1)");
        // The WHERE clause picks only NULL rows, and for them IFNULL yields '', so the CASE
        // returns '' and every matched row ends up with the empty string. This must run before the
        // copy because group_user_id is NOT NULL and part of the key in group_new.
        database.execSQL("UPDATE t_group SET group_user_id = (CASE WHEN IFNULL(group_user_id, '') = '' THEN '' ELSE group_user_id END) " +
                "WHERE group_user_id IS NULL");
        database.execSQL("UPDATE t_group SET group_id = (CASE WHEN IFNULL(group_id, '') = '' THEN '' ELSE group_id END) " +
                "WHERE group_id IS NULL");
        // Integer columns follow the same pattern with 0: a NULL order goes through IFNULL to 0,
        // and the CASE yields 0. The next three statements do the same for the invalid flag, the
        // update time and the upload status.
        database.execSQL("UPDATE t_group SET group_order = (CASE WHEN IFNULL(group_order, 0) = 0 THEN 0 ELSE group_order END) " +
                "WHERE group_order IS NULL");
        database.execSQL("UPDATE t_group SET group_invalid = (CASE WHEN IFNULL(group_invalid, 0) = 0 THEN 0 ELSE group_invalid END) " +
                "WHERE group_invalid IS NULL");
        database.execSQL("UPDATE t_group SET group_update_time = (CASE WHEN IFNULL(group_update_time, 0) = 0 THEN 0 ELSE group_update_time END) " +
                "WHERE group_update_time IS NULL");
        database.execSQL("UPDATE t_group SET group_upload_status = (CASE WHEN IFNULL(group_upload_status, 0) = 0 THEN 0 ELSE group_upload_status END) " +
                "WHERE group_upload_status IS NULL");
        // OR IGNORE skips, rather than aborting on, any row that still breaks a constraint of
        // group_new, such as a repeated (group_id, group_user_id) pair. The SELECT names its
        // columns in the same order as the INSERT list, and that order is what pairs each value
        // with its column.
        database.execSQL("INSERT OR IGNORE INTO group_new (group_id, group_name, group_order, group_invalid, " +
                "group_update_time, group_user_id, group_upload_status, group_color, group_count) " +
                "SELECT group_id, group_name, group_order, group_invalid, group_update_time, group_user_id, group_upload_status, group_color, group_count FROM t_group");
        // The drop must follow the copy, and the rename must follow the drop: the new table can
        // take the name t_group only once the old one is gone, and Room looks the table up under
        // that name.
        database.execSQL("DROP TABLE t_group");
        database.execSQL("ALTER TABLE group_new RENAME TO t_group");
    }

    /**
     * Rebuilds t_note_core keyed on (t_note_core_id, t_note_core_user_id) and adds a thumbnail
     * total and an audio time, using the same patch-then-copy steps as migrateGroup.
     */
    private static void migrateNoteCore(SupportSQLiteDatabase database) {
        // t_note_core_thumb_list exists in the new table but is left out of the copy below, so
        // every migrated row holds NULL there. The column is nullable, so the insert still
        // succeeds.
        database.execSQL("CREATE TABLE IF NOT EXISTS note_core_new (t_note_core_id TEXT NOT NULL, t_note_core_title TEXT, t_note_core_summary TEXT, " +
                "t_note_core_thumbnails_file_key TEXT, t_note_core_version INTEGER NOT NULL, t_note_core_update_time INTEGER NOT NULL , " +
                "t_note_core_user_id TEXT NOT NULL, t_note_core_thumb_list TEXT, t_note_core_thumb_total INTEGER NOT NULL, " +
                "t_note_core_audio_time INTEGER NOT NULL, PRIMARY KEY (t_note_core_id, t_note_core_user_id))");
        // Both counters start at 0 for existing notes. They must exist on the old table before the
        // copy names them in its SELECT.
        database.execSQL("ALTER TABLE t_note_core ADD COLUMN t_note_core_thumb_total INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_note_core ADD COLUMN t_note_core_audio_time INTEGER NOT NULL DEFAULT 0");
        // Blank ids are removed first; the next statement then keeps, for each repeated id, only
        // the row with the highest rowid, as in migrateGroup.
        database.execSQL("DELETE FROM t_note_core WHERE t_note_core_id IS NULL OR TRIM(t_note_core_id) = ''");
        database.execSQL("DELETE FROM t_note_core WHERE t_note_core_id IN (SELECT t_note_core_id FROM t_note_core GROUP BY t_note_core_id " +
                "HAVING count(t_note_core_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_note_core GROUP BY t_note_core_id HAVING count(t_note_core_id) > 1)");
        // A NULL user id becomes ''. The next update does the same for ids, and the two after it
        // turn a NULL version or update time into 0, so every NOT NULL column of note_core_new has
        // a value.
        database.execSQL("UPDATE t_note_core " +
                "SET t_note_core_user_id = (CASE WHEN IFNULL(t_note_core_user_id, '') = '' THEN '' ELSE t_note_core_user_id END) " +
                "WHERE t_note_core_user_id IS NULL");
        database.execSQL("UPDATE t_note_core " +
                "SET t_note_core_id = (CASE WHEN IFNULL(t_note_core_id, '') = '' THEN '' ELSE t_note_core_id END) " +
                "WHERE t_note_core_id IS NULL");
        database.execSQL("UPDATE t_note_core " +
                "SET t_note_core_version = (CASE WHEN IFNULL(t_note_core_version, 0) = 0 THEN 0 ELSE t_note_core_version END) " +
                "WHERE t_note_core_version IS NULL");
        database.execSQL("UPDATE t_note_core " +
                "SET t_note_core_update_time = (CASE WHEN IFNULL(t_note_core_update_time, 0) = 0 THEN 0 ELSE t_note_core_update_time END) " +
                "WHERE t_note_core_update_time IS NULL");
        // The column list here is ordered differently from the CREATE statement, with the
        // thumbnail total and audio time before the user id. That works because the SELECT repeats
        // the same order, and values are paired by their position in the two lists.
        database.execSQL("INSERT OR IGNORE INTO note_core_new (t_note_core_id, t_note_core_title, t_note_core_summary, " +
                "t_note_core_thumbnails_file_key, t_note_core_version, t_note_core_update_time, t_note_core_thumb_total, " +
                "t_note_core_audio_time, t_note_core_user_id) " +
                "SELECT t_note_core_id, t_note_core_title, t_note_core_summary, t_note_core_thumbnails_file_key, t_note_core_version, " +
                "t_note_core_update_time, t_note_core_thumb_total, t_note_core_audio_time, t_note_core_user_id FROM t_note_core");
        database.execSQL("DROP TABLE t_note_core");
        database.execSQL("ALTER TABLE note_core_new RENAME TO t_note_core");
    }

    /**
     * Rebuilds t_note_property keyed on (t_note_property_id, t_note_property_user_id) and adds a
     * skin colour column. The group id stays nullable, while the flags, times and version are NOT
     * NULL and are set to 0 below wherever they are NULL.
     */
    private static void migrateNoteProperty(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS note_property_new (t_note_property_id TEXT NOT NULL, t_note_property_star INTEGER NOT NULL, " +
                "t_note_property_remind_time INTEGER NOT NULL, t_note_property_remind_cycle INTEGER NOT NULL, t_note_property_skin_color INTEGER NOT NULL, " +
                "t_note_property_user_id TEXT NOT NULL, t_note_property_group_id TEXT, t_note_property_version INTEGER NOT NULL, " +
                "t_note_property_update_time INTEGER NOT NULL, t_note_property_invalid INTEGER NOT NULL," +
                "PRIMARY KEY (t_note_property_id, t_note_property_user_id))");
        // Existing rows get -1 rather than 0 for skin colour, and the copy carries that value into
        // note_property_new unchanged.
        database.execSQL("ALTER TABLE t_note_property ADD COLUMN t_note_property_skin_color INTEGER NOT NULL DEFAULT -1");
        database.execSQL("DELETE FROM t_note_property WHERE t_note_property_id IS NULL OR TRIM(t_note_property_id) = ''");
        // Repeated property ids are reduced to the row with the highest rowid, matched on the id
        // alone, not on the id and user pair.
        database.execSQL("DELETE FROM t_note_property WHERE t_note_property_id IN (SELECT t_note_property_id FROM t_note_property GROUP BY t_note_property_id " +
                "HAVING count(t_note_property_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_note_property GROUP BY t_note_property_id HAVING count(t_note_property_id) > 1)");
        // These eight updates turn NULL into '' for the two text key columns and into 0 for star,
        // remind time, remind cycle, version, update time and invalid; for example, a row whose
        // remind cycle is NULL gets 0.
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_user_id = (CASE WHEN IFNULL(t_note_property_user_id, '') = '' THEN '' ELSE t_note_property_user_id END) " +
                "WHERE t_note_property_user_id IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_id = (CASE WHEN IFNULL(t_note_property_id, '') = '' THEN '' ELSE t_note_property_id END) " +
                "WHERE t_note_property_id IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_star = (CASE WHEN IFNULL(t_note_property_star, 0) = 0 THEN 0 ELSE t_note_property_star END) " +
                "WHERE t_note_property_star IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_remind_time = (CASE WHEN IFNULL(t_note_property_remind_time, 0) = 0 THEN 0 ELSE t_note_property_remind_time END) " +
                "WHERE t_note_property_remind_time IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_remind_cycle = (CASE WHEN IFNULL(t_note_property_remind_cycle, 0) = 0 THEN 0 ELSE t_note_property_remind_cycle END) " +
                "WHERE t_note_property_remind_cycle IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_version = (CASE WHEN IFNULL(t_note_property_version, 0) = 0 THEN 0 ELSE t_note_property_version END) " +
                "WHERE t_note_property_version IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_update_time = (CASE WHEN IFNULL(t_note_property_update_time, 0) = 0 THEN 0 ELSE t_note_property_update_time END) " +
                "WHERE t_note_property_update_time IS NULL");
        database.execSQL("UPDATE t_note_property " +
                "SET t_note_property_invalid = (CASE WHEN IFNULL(t_note_property_invalid, 0) = 0 THEN 0 ELSE t_note_property_invalid END) " +
                "WHERE t_note_property_invalid IS NULL");
        // Every NOT NULL column of note_property_new appears in this list, and the updates above
        // have already filled their NULLs.
        database.execSQL("INSERT OR IGNORE INTO note_property_new (t_note_property_id, t_note_property_star, " +
                "t_note_property_remind_time, t_note_property_remind_cycle, t_note_property_user_id, t_note_property_group_id, " +
                "t_note_property_version, t_note_property_update_time, t_note_property_invalid, t_note_property_skin_color) " +
                "SELECT t_note_property_id, t_note_property_star, t_note_property_remind_time, t_note_property_remind_cycle, " +
                "t_note_property_user_id, t_note_property_group_id, t_note_property_version, t_note_property_update_time, t_note_property_invalid, t_note_property_skin_color FROM t_note_property");
        database.execSQL("DROP TABLE t_note_property");
        database.execSQL("ALTER TABLE note_property_new RENAME TO t_note_property");
    }

    /**
     * Rebuilds t_note_sync into a wide table that carries note core fields, note property fields
     * and sync counters in one row, keyed on (t_note_core_id, t_note_core_user_id). Unlike the
     * other steps, the old table names most columns with a t_note_sync_ prefix, so the patch steps
     * work on those names and the copy maps them into the new layout.
     */
    private static void migrateNoteSync(SupportSQLiteDatabase database) {
        // The property columns here are nullable, unlike in t_note_property.
        // t_note_property_skin_color defaults to -1 and is not named in the copy, so every
        // migrated row receives -1 there.
        database.execSQL("CREATE TABLE IF NOT EXISTS note_sync_new (t_note_core_id TEXT NOT NULL, t_note_core_title TEXT, t_note_core_summary TEXT, " +
                "t_note_core_thumbnails_file_key TEXT, t_note_core_version INTEGER NOT NULL, t_note_core_update_time INTEGER NOT NULL , " +
                "t_note_core_user_id TEXT NOT NULL, t_note_core_thumb_list TEXT, t_note_core_thumb_total INTEGER NOT NULL, " +
                "t_note_core_audio_time INTEGER NOT NULL, t_note_property_id TEXT, t_note_property_star INTEGER, " +
                "t_note_property_remind_time INTEGER, t_note_property_remind_cycle INTEGER, t_note_property_skin_color INTEGER DEFAULT -1, t_note_property_user_id TEXT, t_note_property_group_id TEXT, " +
                "t_note_property_version INTEGER, t_note_property_update_time INTEGER, t_note_property_invalid INTEGER," +
                "t_note_sync_server_note_version INTEGER NOT NULL, t_note_sync_server_info_version INTEGER NOT NULL, " +
                "t_note_sync_last_fail_time INTEGER NOT NULL, t_note_sync_fail_number INTEGER NOT NULL, " +
                "PRIMARY KEY (t_note_core_id, t_note_core_user_id))");
        // The two counters are added under their t_note_core_ names, so the copy reads them from
        // the old table under the same names it writes in the new one.
        database.execSQL("ALTER TABLE t_note_sync ADD COLUMN t_note_core_thumb_total INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE t_note_sync ADD COLUMN t_note_core_audio_time INTEGER NOT NULL DEFAULT 0");
        // Blank rows and duplicate rows are judged on t_note_sync_id, the old column that becomes
        // t_note_core_id. For duplicates, the row with the highest rowid stays.
        database.execSQL("DELETE FROM t_note_sync WHERE t_note_sync_id IS NULL OR TRIM(t_note_sync_id) = ''");
        database.execSQL("DELETE FROM t_note_sync WHERE t_note_sync_id IN (SELECT t_note_sync_id FROM t_note_sync GROUP BY t_note_sync_id " +
                "HAVING count(t_note_sync_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_note_sync GROUP BY t_note_sync_id " +
                "HAVING count(t_note_sync_id) > 1)");
        // A NULL text key becomes '', and the following updates set a NULL core version, core
        // update time, server note version, server info version, last fail time or fail number to
        // 0. All of these feed NOT NULL columns of note_sync_new.
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_user_id = (CASE WHEN IFNULL(t_note_sync_user_id, '') = '' THEN '' ELSE t_note_sync_user_id END) " +
                "WHERE t_note_sync_user_id IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_id = (CASE WHEN IFNULL(t_note_sync_id, '') = '' THEN '' ELSE t_note_sync_id END) " +
                "WHERE t_note_sync_id IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_core_version = (CASE WHEN IFNULL(t_note_sync_core_version, 0) = 0 THEN 0 ELSE t_note_sync_core_version END) " +
                "WHERE t_note_sync_core_version IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_core_update_time = (CASE WHEN IFNULL(t_note_sync_core_update_time, 0) = 0 THEN 0 ELSE t_note_sync_core_update_time END) " +
                "WHERE t_note_sync_core_update_time IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_server_note_version = (CASE WHEN IFNULL(t_note_sync_server_note_version, 0) = 0 THEN 0 ELSE t_note_sync_server_note_version END) " +
                "WHERE t_note_sync_server_note_version IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_server_info_version = (CASE WHEN IFNULL(t_note_sync_server_info_version, 0) = 0 THEN 0 ELSE t_note_sync_server_info_version END) " +
                "WHERE t_note_sync_server_info_version IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_last_fail_time = (CASE WHEN IFNULL(t_note_sync_last_fail_time, 0) = 0 THEN 0 ELSE t_note_sync_last_fail_time END) " +
                "WHERE t_note_sync_last_fail_time IS NULL");
        database.execSQL("UPDATE t_note_sync " +
                "SET t_note_sync_fail_number = (CASE WHEN IFNULL(t_note_sync_fail_number, 0) = 0 THEN 0 ELSE t_note_sync_fail_number END) " +
                "WHERE t_note_sync_fail_number IS NULL");
        // Values are paired by position between the two lists. t_note_sync_id fills both
        // t_note_core_id and t_note_property_id, and t_note_sync_user_id fills both user id
        // columns, so a row with id 'n1' and user 'u1' yields n1 and u1 in both the core half and
        // the property half. Columns left out of the list, such as t_note_core_thumb_list and
        // t_note_property_invalid, stay NULL or take their default.
        database.execSQL("INSERT OR IGNORE INTO note_sync_new (t_note_core_id, t_note_core_title, t_note_core_summary, t_note_core_thumbnails_file_key, " +
                "t_note_core_version, t_note_core_update_time, t_note_core_user_id, t_note_core_thumb_total, " +
                "t_note_core_audio_time, t_note_property_id, t_note_property_star, t_note_property_remind_time, " +
                "t_note_property_remind_cycle, t_note_property_user_id, t_note_property_group_id, t_note_property_version, " +
                "t_note_property_update_time, t_note_sync_server_note_version, t_note_sync_server_info_version, " +
                "t_note_sync_last_fail_time, t_note_sync_fail_number) " +
                "SELECT t_note_sync_id, t_note_sync_title, t_note_sync_summary, t_note_sync_thumbnails_file_key, " +
                "t_note_sync_core_version, t_note_sync_core_update_time, t_note_sync_user_id, t_note_core_thumb_total, " +
                "t_note_core_audio_time, t_note_sync_id, t_note_sync_star, t_note_sync_remind_time, " +
                "t_note_sync_remind_cycle, t_note_sync_user_id, t_note_sync_group_id, t_note_sync_property_version, " +
                "t_note_sync_property_update_time, t_note_sync_server_note_version, t_note_sync_server_info_version, " +
                "t_note_sync_last_fail_time, t_note_sync_fail_number FROM t_note_sync");
        database.execSQL("DROP TABLE t_note_sync");
        database.execSQL("ALTER TABLE note_sync_new RENAME TO t_note_sync");
    }

    /**
     * Rebuilds t_user with t_user_id as its only primary key column. The nick, avatar and token
     * columns stay nullable and need no patching.
     */
    private static void migrateUser(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS user_new (t_user_id TEXT NOT NULL, t_user_nick TEXT, t_user_avatar TEXT, t_user_token TEXT, PRIMARY KEY (t_user_id))");
        database.execSQL("DELETE FROM t_user WHERE t_user_id IS NULL OR TRIM(t_user_id) = ''");
        // After this delete each user id occurs once, so the single-column key of user_new accepts
        // every remaining row.
        database.execSQL("DELETE FROM t_user WHERE t_user_id IN (SELECT t_user_id FROM t_user GROUP BY t_user_id " +
                "HAVING count(t_user_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_user GROUP BY t_user_id " +
                "HAVING count(t_user_id) > 1)");
        database.execSQL("UPDATE t_user SET t_user_id = (CASE WHEN IFNULL(t_user_id, '') = '' THEN '' ELSE t_user_id END) " +
                "WHERE t_user_id IS NULL");
        database.execSQL("INSERT OR IGNORE INTO user_new (t_user_id, t_user_nick, t_user_avatar, t_user_token) " +
                "SELECT t_user_id, t_user_nick, t_user_avatar, t_user_token FROM t_user");
        database.execSQL("DROP TABLE t_user");
        database.execSQL("ALTER TABLE user_new RENAME TO t_user");
    }

    /**
     * Rebuilds t_attachment_upload keyed on the upload path alone. The file key and user id stay
     * nullable, while the last fail time and the fail count are NOT NULL and are set to 0 below
     * wherever they are NULL.
     */
    private static void migrateAttachment(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS attachment_new (t_attachment_upload_path TEXT NOT NULL, " +
                "t_attachment_upload_file_key TEXT, t_attachment_upload_user_id TEXT, t_attachment_upload_last_fail_time INTEGER NOT NULL, " +
                "t_attachment_upload_fail_number INTEGER NOT NULL, PRIMARY KEY (t_attachment_upload_path))");
        database.execSQL("DELETE FROM t_attachment_upload WHERE t_attachment_upload_path IS NULL OR TRIM(t_attachment_upload_path) = ''");
        // A path listed more than once keeps only its highest-rowid row, so no two remaining rows
        // collide on the single-column key of attachment_new.
        database.execSQL("DELETE FROM t_attachment_upload WHERE t_attachment_upload_path IN (SELECT t_attachment_upload_path FROM t_attachment_upload " +
                "GROUP BY t_attachment_upload_path HAVING count(t_attachment_upload_path) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_attachment_upload GROUP BY t_attachment_upload_path " +
                "HAVING count(t_attachment_upload_path) > 1)");
        database.execSQL("UPDATE t_attachment_upload SET t_attachment_upload_path = (CASE WHEN IFNULL(t_attachment_upload_path, '') = '' THEN '' ELSE t_attachment_upload_path END) " +
                "WHERE t_attachment_upload_path IS NULL");
        database.execSQL("UPDATE t_attachment_upload SET t_attachment_upload_last_fail_time = (CASE WHEN IFNULL(t_attachment_upload_last_fail_time, 0) = 0 THEN 0 ELSE t_attachment_upload_last_fail_time END) " +
                "WHERE t_attachment_upload_last_fail_time IS NULL");
        database.execSQL("UPDATE t_attachment_upload SET t_attachment_upload_fail_number = (CASE WHEN IFNULL(t_attachment_upload_fail_number, 0) = 0 THEN 0 ELSE t_attachment_upload_fail_number END) " +
                "WHERE t_attachment_upload_fail_number IS NULL");
        database.execSQL("INSERT OR IGNORE INTO attachment_new (t_attachment_upload_path, t_attachment_upload_file_key, " +
                "t_attachment_upload_user_id, t_attachment_upload_last_fail_time, t_attachment_upload_fail_number) " +
                "SELECT t_attachment_upload_path, t_attachment_upload_file_key, t_attachment_upload_user_id, " +
                "t_attachment_upload_last_fail_time, t_attachment_upload_fail_number FROM t_attachment_upload");
        database.execSQL("DROP TABLE t_attachment_upload");
        database.execSQL("ALTER TABLE attachment_new RENAME TO t_attachment_upload");
    }

    /**
     * Rebuilds t_remind keyed on the note id, so each note has at most one remind row. A NULL
     * request code becomes 0 before the copy because the new column is NOT NULL.
     */
    private static void migrateRemind(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS remind_new (t_remind_note_id TEXT NOT NULL, t_remind_request_code INTEGER NOT NULL, " +
                "PRIMARY KEY (t_remind_note_id))");
        database.execSQL("DELETE FROM t_remind WHERE t_remind_note_id IS NULL OR TRIM(t_remind_note_id) = ''");
        database.execSQL("DELETE FROM t_remind WHERE t_remind_note_id IN (SELECT t_remind_note_id FROM t_remind GROUP BY t_remind_note_id " +
                "HAVING count(t_remind_note_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_remind GROUP BY t_remind_note_id " +
                "HAVING count(t_remind_note_id) > 1)");
        database.execSQL("UPDATE t_remind SET t_remind_note_id = (CASE WHEN IFNULL(t_remind_note_id, '') = '' THEN '' ELSE t_remind_note_id END) " +
                "WHERE t_remind_note_id IS NULL");
        database.execSQL("UPDATE t_remind SET t_remind_request_code = (CASE WHEN IFNULL(t_remind_request_code, 0) = 0 THEN 0 ELSE t_remind_request_code END) " +
                "WHERE t_remind_request_code IS NULL");
        database.execSQL("INSERT OR IGNORE INTO remind_new (t_remind_note_id, t_remind_request_code) " +
                "SELECT t_remind_note_id, t_remind_request_code FROM t_remind");
        database.execSQL("DROP TABLE t_remind");
        database.execSQL("ALTER TABLE remind_new RENAME TO t_remind");
    }

    /**
     * Rebuilds t_note_upload_delete keyed on (t_note_upload_id, t_note_upload_user_id). Blank ids
     * are removed, each repeated id keeps its highest-rowid row, and a NULL user id, fail time or
     * fail count is set to '' or 0 before the copy.
     */
    private static void migrateUploadDelete(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS upload_delete_new (t_note_upload_id TEXT NOT NULL, t_note_upload_user_id TEXT NOT NULL, " +
                "t_note_upload_last_fail_time INTEGER NOT NULL, t_note_upload_fail_number INTEGER NOT NULL, " +
                "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id))");
        database.execSQL("DELETE FROM t_note_upload_delete WHERE t_note_upload_id IS NULL OR TRIM(t_note_upload_id) = ''");
        database.execSQL("DELETE FROM t_note_upload_delete WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_delete " +
                "GROUP BY t_note_upload_id HAVING count(t_note_upload_id) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_note_upload_delete GROUP BY t_note_upload_id " +
                "HAVING count(t_note_upload_id) > 1)");
        database.execSQL("UPDATE t_note_upload_delete SET t_note_upload_user_id = (CASE WHEN IFNULL(t_note_upload_user_id, '') = '' THEN '' ELSE t_note_upload_user_id END) " +
                "WHERE t_note_upload_user_id IS NULL");
        database.execSQL("UPDATE t_note_upload_delete SET t_note_upload_id = (CASE WHEN IFNULL(t_note_upload_id, '') = '' THEN '' ELSE t_note_upload_id END) " +
                "WHERE t_note_upload_id IS NULL");
        database.execSQL("UPDATE t_note_upload_delete SET t_note_upload_last_fail_time = (CASE WHEN IFNULL(t_note_upload_last_fail_time, 0) = 0 THEN 0 ELSE t_note_upload_last_fail_time END) " +
                "WHERE t_note_upload_last_fail_time IS NULL");
        database.execSQL("UPDATE t_note_upload_delete SET t_note_upload_fail_number = (CASE WHEN IFNULL(t_note_upload_fail_number, 0) = 0 THEN 0 ELSE t_note_upload_fail_number END) " +
                "WHERE t_note_upload_fail_number IS NULL");
        database.execSQL("INSERT OR IGNORE INTO upload_delete_new (t_note_upload_id, t_note_upload_user_id, " +
                "t_note_upload_last_fail_time, t_note_upload_fail_number) " +
                "SELECT t_note_upload_id, t_note_upload_user_id, t_note_upload_last_fail_time, t_note_upload_fail_number FROM t_note_upload_delete");
        database.execSQL("DROP TABLE t_note_upload_delete");
        database.execSQL("ALTER TABLE upload_delete_new RENAME TO t_note_upload_delete");
    }

    /**
     * Applies the same rebuild to t_note_upload_update_delete, which also carries the NOT NULL
     * integer columns t_note_upload_content and t_note_upload_property. Those two are set to 0
     * wherever they are NULL, like the fail counters.
     */
    private static void migrateUploadUpdateDelete(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS upload_update_delete_new (t_note_upload_id TEXT NOT NULL, t_note_upload_user_id TEXT NOT NULL, " +
                "t_note_upload_last_fail_time INTEGER NOT NULL, t_note_upload_fail_number INTEGER NOT NULL, " +
                "t_note_upload_content INTEGER NOT NULL, t_note_upload_property INTEGER NOT NULL, " +
                "PRIMARY KEY (t_note_upload_id, t_note_upload_user_id))");
        database.execSQL("DELETE FROM t_note_upload_update_delete WHERE t_note_upload_id IS NULL OR TRIM(t_note_upload_id) = ''");
        database.execSQL("DELETE FROM t_note_upload_update_delete WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_update_delete " +
                "GROUP BY t_note_upload_id HAVING count(t_note_upload_id) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_note_upload_update_delete GROUP BY t_note_upload_id " +
                "HAVING count(t_note_upload_id) > 1)");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_user_id = (CASE WHEN IFNULL(t_note_upload_user_id, '') = '' THEN '' ELSE t_note_upload_user_id END) " +
                "WHERE t_note_upload_user_id IS NULL");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_id = (CASE WHEN IFNULL(t_note_upload_id, '') = '' THEN '' ELSE t_note_upload_id END) " +
                "WHERE t_note_upload_id IS NULL");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_last_fail_time = (CASE WHEN IFNULL(t_note_upload_last_fail_time, 0) = 0 THEN 0 ELSE t_note_upload_last_fail_time END) " +
                "WHERE t_note_upload_last_fail_time IS NULL");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_fail_number = (CASE WHEN IFNULL(t_note_upload_fail_number, 0) = 0 THEN 0 ELSE t_note_upload_fail_number END) " +
                "WHERE t_note_upload_fail_number IS NULL");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_content = (CASE WHEN IFNULL(t_note_upload_content, 0) = 0 THEN 0 ELSE t_note_upload_content END) " +
                "WHERE t_note_upload_content IS NULL");
        database.execSQL("UPDATE t_note_upload_update_delete SET t_note_upload_property = (CASE WHEN IFNULL(t_note_upload_property, 0) = 0 THEN 0 ELSE t_note_upload_property END) " +
                "WHERE t_note_upload_property IS NULL");
        database.execSQL("INSERT OR IGNORE INTO upload_update_delete_new (t_note_upload_id, t_note_upload_user_id, " +
                "t_note_upload_last_fail_time, t_note_upload_fail_number, t_note_upload_content, " +
                "t_note_upload_property) " +
                "SELECT t_note_upload_id, t_note_upload_user_id, t_note_upload_last_fail_time, " +
                "t_note_upload_fail_number, t_note_upload_content, t_note_upload_property FROM t_note_upload_update_delete");
        database.execSQL("DROP TABLE t_note_upload_update_delete");
        database.execSQL("ALTER TABLE upload_update_delete_new RENAME TO t_note_upload_update_delete");
    }

    /**
     * Rebuilds t_note_upload_core keyed on (id, user id) with an update index column. The index,
     * like the fail fields, is NOT NULL in the new table, so a NULL index becomes 0.
     */
    private static void migrateUploadCore(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS upload_core_new (t_note_upload_id TEXT NOT NULL, t_note_upload_user_id TEXT NOT NULL, " +
                "t_note_upload_update_index INTEGER NOT NULL, t_note_upload_last_fail_time INTEGER NOT NULL, " +
                "t_note_upload_fail_number INTEGER NOT NULL, PRIMARY KEY (t_note_upload_id, t_note_upload_user_id))");
        database.execSQL("DELETE FROM t_note_upload_core WHERE t_note_upload_id IS NULL OR TRIM(t_note_upload_id) = ''");
        database.execSQL("DELETE FROM t_note_upload_core WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_core " +
                "GROUP BY t_note_upload_id HAVING count(t_note_upload_id) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_note_upload_core GROUP BY t_note_upload_id " +
                "HAVING count(t_note_upload_id) > 1)");
        database.execSQL("UPDATE t_note_upload_core SET t_note_upload_user_id = (CASE WHEN IFNULL(t_note_upload_user_id, '') = '' THEN '' ELSE t_note_upload_user_id END) " +
                "WHERE t_note_upload_user_id IS NULL");
        database.execSQL("UPDATE t_note_upload_core SET t_note_upload_id = (CASE WHEN IFNULL(t_note_upload_id, '') = '' THEN '' ELSE t_note_upload_id END) " +
                "WHERE t_note_upload_id IS NULL");
        database.execSQL("UPDATE t_note_upload_core SET t_note_upload_last_fail_time = (CASE WHEN IFNULL(t_note_upload_last_fail_time, 0) = 0 THEN 0 ELSE t_note_upload_last_fail_time END) " +
                "WHERE t_note_upload_last_fail_time IS NULL");
        database.execSQL("UPDATE t_note_upload_core SET t_note_upload_fail_number = (CASE WHEN IFNULL(t_note_upload_fail_number, 0) = 0 THEN 0 ELSE t_note_upload_fail_number END) " +
                "WHERE t_note_upload_fail_number IS NULL");
        // This update runs last among the patches; the order among these updates does not matter
        // because each one touches a different column.
        database.execSQL("UPDATE t_note_upload_core SET t_note_upload_update_index = (CASE WHEN IFNULL(t_note_upload_update_index, 0) = 0 THEN 0 ELSE t_note_upload_update_index END) " +
                "WHERE t_note_upload_update_index IS NULL");
        database.execSQL("INSERT OR IGNORE INTO upload_core_new (t_note_upload_id, t_note_upload_user_id, " +
                "t_note_upload_update_index, t_note_upload_last_fail_time, t_note_upload_fail_number) " +
                "SELECT t_note_upload_id, t_note_upload_user_id, t_note_upload_update_index, " +
                "t_note_upload_last_fail_time, t_note_upload_fail_number FROM t_note_upload_core");
        database.execSQL("DROP TABLE t_note_upload_core");
        database.execSQL("ALTER TABLE upload_core_new RENAME TO t_note_upload_core");
    }

    /**
     * Runs the same steps as migrateUploadCore on t_note_upload_property; the two new tables are
     * declared with identical columns and the same composite key.
     */
    private static void migrateUploadProperty(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS upload_property_new (t_note_upload_id TEXT NOT NULL, t_note_upload_user_id TEXT NOT NULL, " +
                "t_note_upload_update_index INTEGER NOT NULL, t_note_upload_last_fail_time INTEGER NOT NULL, " +
                "t_note_upload_fail_number INTEGER NOT NULL, PRIMARY KEY (t_note_upload_id, t_note_upload_user_id))");
        database.execSQL("DELETE FROM t_note_upload_property WHERE t_note_upload_id IS NULL OR TRIM(t_note_upload_id) = ''");
        database.execSQL("DELETE FROM t_note_upload_property WHERE t_note_upload_id IN (SELECT t_note_upload_id FROM t_note_upload_property " +
                "GROUP BY t_note_upload_id HAVING count(t_note_upload_id) > 1) " +
                "AND rowid NOT IN (SELECT max(rowid) FROM t_note_upload_property GROUP BY t_note_upload_id " +
                "HAVING count(t_note_upload_id) > 1)");
        database.execSQL("UPDATE t_note_upload_property SET t_note_upload_user_id = (CASE WHEN IFNULL(t_note_upload_user_id, '') = '' THEN '' ELSE t_note_upload_user_id END) " +
                "WHERE t_note_upload_user_id IS NULL");
        database.execSQL("UPDATE t_note_upload_property SET t_note_upload_id = (CASE WHEN IFNULL(t_note_upload_id, '') = '' THEN '' ELSE t_note_upload_id END) " +
                "WHERE t_note_upload_id IS NULL");
        database.execSQL("UPDATE t_note_upload_property SET t_note_upload_last_fail_time = (CASE WHEN IFNULL(t_note_upload_last_fail_time, 0) = 0 THEN 0 ELSE t_note_upload_last_fail_time END) " +
                "WHERE t_note_upload_last_fail_time IS NULL");
        database.execSQL("UPDATE t_note_upload_property SET t_note_upload_fail_number = (CASE WHEN IFNULL(t_note_upload_fail_number, 0) = 0 THEN 0 ELSE t_note_upload_fail_number END) " +
                "WHERE t_note_upload_fail_number IS NULL");
        database.execSQL("UPDATE t_note_upload_property SET t_note_upload_update_index = (CASE WHEN IFNULL(t_note_upload_update_index, 0) = 0 THEN 0 ELSE t_note_upload_update_index END) " +
                "WHERE t_note_upload_update_index IS NULL");
        database.execSQL("INSERT OR IGNORE INTO upload_property_new (t_note_upload_id, t_note_upload_user_id, " +
                "t_note_upload_update_index, t_note_upload_last_fail_time, t_note_upload_fail_number) " +
                "SELECT t_note_upload_id, t_note_upload_user_id, t_note_upload_update_index, " +
                "t_note_upload_last_fail_time, t_note_upload_fail_number FROM t_note_upload_property");
        database.execSQL("DROP TABLE t_note_upload_property");
        database.execSQL("ALTER TABLE upload_property_new RENAME TO t_note_upload_property");
    }

    /**
     * Rebuilds t_theme keyed on (theme_id, theme_user_id). No column is added here, so the old
     * table must already hold every column named in the copy, or the INSERT fails. Apart from the
     * two key columns, only the nine integer columns are set from NULL to 0.
     */
    private static void migrateTheme(SupportSQLiteDatabase database) {
        // The twenty filling colours and the ten text colours are nullable TEXT columns; among the
        // text columns only theme_id and theme_user_id are NOT NULL.
        database.execSQL("CREATE TABLE IF NOT EXISTS theme_new (theme_id TEXT NOT NULL, theme_name TEXT, theme_inner_name TEXT, " +
                "theme_tag TEXT, theme_category TEXT, theme_remarks TEXT, theme_desc TEXT, theme_thumbnail TEXT, " +
                "theme_filling_color_1 TEXT, theme_filling_color_2 TEXT, theme_filling_color_3 TEXT, theme_filling_color_4 TEXT, " +
                "theme_filling_color_5 TEXT, theme_filling_color_6 TEXT, theme_filling_color_7 TEXT, theme_filling_color_8 TEXT, " +
                "theme_filling_color_9 TEXT, theme_filling_color_10 TEXT, theme_filling_color_11 TEXT, theme_filling_color_12 TEXT, " +
                "theme_filling_color_13 TEXT, theme_filling_color_14 TEXT, theme_filling_color_15 TEXT, theme_filling_color_16 TEXT, " +
                "theme_filling_color_17 TEXT, theme_filling_color_18 TEXT, theme_filling_color_19 TEXT, theme_filling_color_20 TEXT, " +
                "theme_txt_color_1 TEXT, theme_txt_color_2 TEXT, theme_txt_color_3 TEXT, theme_txt_color_4 TEXT, " +
                "theme_txt_color_5 TEXT, theme_txt_color_6 TEXT, theme_txt_color_7 TEXT, theme_txt_color_8 TEXT, " +
                "theme_txt_color_9 TEXT, theme_txt_color_10 TEXT, theme_previews TEXT, theme_url TEXT, " +
                "theme_client_version INTEGER NOT NULL, theme_channel TEXT, theme_type INTEGER NOT NULL, " +
                "theme_create_time INTEGER NOT NULL, theme_modify_time INTEGER NOT NULL, theme_md5 TEXT, " +
                "theme_invalid INTEGER NOT NULL, theme_version INTEGER NOT NULL, theme_status_bar_translucent INTEGER NOT NULL, " +
                "theme_background_use_image INTEGER NOT NULL, theme_active INTEGER NOT NULL, theme_user_id TEXT NOT NULL, " +
                "PRIMARY KEY (theme_id, theme_user_id))");
        // Duplicates are resolved on theme_id alone: a theme that appears under two user ids keeps
        // only its highest-rowid row, even though the new composite key would accept both.
        database.execSQL("DELETE FROM t_theme WHERE theme_id IS NULL OR TRIM(theme_id) = ''");
        database.execSQL("DELETE FROM t_theme WHERE theme_id IN (SELECT theme_id FROM t_theme GROUP BY theme_id " +
                "HAVING count(theme_id) > 1) AND rowid NOT IN (SELECT max(rowid) FROM t_theme GROUP BY theme_id " +
                "HAVING count(theme_id) > 1)");
        database.execSQL("UPDATE t_theme SET theme_user_id = (CASE WHEN IFNULL(theme_user_id, '') = '' THEN '' ELSE theme_user_id END) " +
                "WHERE theme_user_id IS NULL");
        database.execSQL("UPDATE t_theme SET theme_id = (CASE WHEN IFNULL(theme_id, '') = '' THEN '' ELSE theme_id END) " +
                "WHERE theme_id IS NULL");
        database.execSQL("UPDATE t_theme SET theme_client_version = (CASE WHEN IFNULL(theme_client_version, 0) = 0 THEN 0 ELSE theme_client_version END) " +
                "WHERE theme_client_version IS NULL");
        database.execSQL("UPDATE t_theme SET theme_type = (CASE WHEN IFNULL(theme_type, 0) = 0 THEN 0 ELSE theme_type END) " +
                "WHERE theme_type IS NULL");
        database.execSQL("UPDATE t_theme SET theme_create_time = (CASE WHEN IFNULL(theme_create_time, 0) = 0 THEN 0 ELSE theme_create_time END) " +
                "WHERE theme_create_time IS NULL");
        database.execSQL("UPDATE t_theme SET theme_modify_time = (CASE WHEN IFNULL(theme_modify_time, 0) = 0 THEN 0 ELSE theme_modify_time END) " +
                "WHERE theme_modify_time IS NULL");
        database.execSQL("UPDATE t_theme SET theme_invalid = (CASE WHEN IFNULL(theme_invalid, 0) = 0 THEN 0 ELSE theme_invalid END) " +
                "WHERE theme_invalid IS NULL");
        database.execSQL("UPDATE t_theme SET theme_version = (CASE WHEN IFNULL(theme_version, 0) = 0 THEN 0 ELSE theme_version END) " +
                "WHERE theme_version IS NULL");
        database.execSQL("UPDATE t_theme SET theme_status_bar_translucent = (CASE WHEN IFNULL(theme_status_bar_translucent, 0) = 0 THEN 0 ELSE theme_status_bar_translucent END) " +
                "WHERE theme_status_bar_translucent IS NULL");
        database.execSQL("UPDATE t_theme SET theme_background_use_image = (CASE WHEN IFNULL(theme_background_use_image, 0) = 0 THEN 0 ELSE theme_background_use_image END) " +
                "WHERE theme_background_use_image IS NULL");
        database.execSQL("UPDATE t_theme SET theme_active = (CASE WHEN IFNULL(theme_active, 0) = 0 THEN 0 ELSE theme_active END) " +
                "WHERE theme_active IS NULL");
        // Both lists name the theme columns in the same order, so each value lands in the column
        // of the same name; a column added to one list must be added at the same place in the
        // other.
        database.execSQL("INSERT OR IGNORE INTO theme_new (theme_id, theme_name, theme_inner_name, theme_tag, theme_category, " +
                "theme_remarks, theme_desc, theme_thumbnail, theme_filling_color_1, theme_filling_color_2, theme_filling_color_3, " +
                "theme_filling_color_4, theme_filling_color_5, theme_filling_color_6, theme_filling_color_7, theme_filling_color_8, " +
                "theme_filling_color_9, theme_filling_color_10, theme_filling_color_11, theme_filling_color_12, theme_filling_color_13, " +
                "theme_filling_color_14, theme_filling_color_15, theme_filling_color_16, theme_filling_color_17, theme_filling_color_18, " +
                "theme_filling_color_19, theme_filling_color_20, theme_txt_color_1, theme_txt_color_2, theme_txt_color_3, " +
                "theme_txt_color_4, theme_txt_color_5, theme_txt_color_6, theme_txt_color_7, theme_txt_color_8, theme_txt_color_9, " +
                "theme_txt_color_10, theme_previews, theme_url, theme_client_version, theme_channel, theme_type, " +
                "theme_create_time, theme_modify_time, theme_md5, theme_invalid, theme_version, " +
                "theme_status_bar_translucent, theme_background_use_image, theme_active, theme_user_id) " +
                "SELECT theme_id, theme_name, theme_inner_name, theme_tag, theme_category, " +
                "theme_remarks, theme_desc, theme_thumbnail, theme_filling_color_1, theme_filling_color_2, theme_filling_color_3, " +
                "theme_filling_color_4, theme_filling_color_5, theme_filling_color_6, theme_filling_color_7, theme_filling_color_8, " +
                "theme_filling_color_9, theme_filling_color_10, theme_filling_color_11, theme_filling_color_12, theme_filling_color_13, " +
                "theme_filling_color_14, theme_filling_color_15, theme_filling_color_16, theme_filling_color_17, theme_filling_color_18, " +
                "theme_filling_color_19, theme_filling_color_20, theme_txt_color_1, theme_txt_color_2, theme_txt_color_3, " +
                "theme_txt_color_4, theme_txt_color_5, theme_txt_color_6, theme_txt_color_7, theme_txt_color_8, theme_txt_color_9, " +
                "theme_txt_color_10, theme_previews, theme_url, theme_client_version, theme_channel, theme_type, " +
                "theme_create_time, theme_modify_time, theme_md5, theme_invalid, theme_version, " +
                "theme_status_bar_translucent, theme_background_use_image, theme_active, theme_user_id FROM t_theme");
        // The drop and the rename finish the swap, leaving t_theme with the composite key that
        // Room expects for version 5.
        database.execSQL("DROP TABLE t_theme");
        database.execSQL("ALTER TABLE theme_new RENAME TO t_theme");
    }
}
