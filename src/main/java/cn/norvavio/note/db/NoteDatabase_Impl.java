/*
 * Implements the app's Room database over twelve tables and hands out one lazily built DAO object
 * per DAO type for the life of this instance. createOpenHelper wires a RoomOpenHelper delegate
 * whose callbacks create, drop, validate and open the schema. onOpen stores the live database and
 * starts the invalidation tracker before any registered callbacks run. The six DAO getters share
 * this instance as their lock, while clearAllTables works through the writable database from the
 * open helper. The same twelve table names appear in table creation, dropping, clearing,
 * validation and the invalidation tracker, so these lists are kept in step with one another.
 */
package cn.norvavio.note.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.norvavio.note.db.dao.ThemeDao;
import cn.norvavio.note.db.dao.ThemeDao_Impl;
import cn.norvavio.note.db.dao.GroupDao_Impl;
import cn.norvavio.note.db.dao.GroupDao;
import cn.norvavio.note.db.dao.RemindDao_Impl;
import cn.norvavio.note.db.dao.UserDao;
import cn.norvavio.note.db.dao.RemindDao;
import cn.norvavio.note.db.dao.NoteCoreDao;
import cn.norvavio.note.db.dao.AttachmentDao;
import cn.norvavio.note.db.dao.NoteCoreDao_Impl;
import cn.norvavio.note.db.dao.AttachmentDao_Impl;
import cn.norvavio.note.db.dao.UserDao_Impl;

/**
 * The six volatile fields below are each written at most once, inside a block synchronized on this
 * instance, and are then only read.
 */
public final class NoteDatabase_Impl extends NoteDatabase {
  /**
   * Cached NoteCoreDao_Impl; null until getNoteDao is first called.
   */
  private volatile NoteCoreDao noteCoreDao;
  
  /**
   * Holds the GroupDao_Impl built by getGroupDao, despite its name.
   */
  private volatile GroupDao notePropertyDao;
  
  /**
   * Cached UserDao_Impl; null until getUserDao is first called.
   */
  private volatile UserDao userDao;
  
  /**
   * Holds the AttachmentDao_Impl built by getAttachmentDao, despite its name.
   */
  private volatile AttachmentDao groupDao;
  
  /**
   * Holds the RemindDao_Impl built by getRemindDao, despite its name.
   */
  private volatile RemindDao noteSyncDao;
  
  /**
   * Cached ThemeDao_Impl; null until getThemeDao is first called.
   */
  private volatile ThemeDao themeDao;
  
  /**
   * Returns the one AttachmentDao for this database using double-checked locking: a lock-free
   * volatile read serves every call after the first, and the lock is taken only while the field is
   * still null.
   */
  @Override
  public AttachmentDao getAttachmentDao() {
    // Fast path: once the field is set, later callers return it without synchronizing, which is
    // sound only because the field is volatile.
    if (this.groupDao != null)
      return this.groupDao; 
    // Locks on this database object, the same monitor used by the other five getters, so
    // concurrent first calls to different getters also wait on each other briefly.
    synchronized (this) {
      // Checked again under the lock because a second thread may have passed the null check above
      // while the first was building the DAO; without this, two instances could be created and one
      // lost.
      if (this.groupDao == null)
        this.groupDao = new AttachmentDao_Impl(this); 
      return this.groupDao;
    } 
  }
  
  /**
   * Same double-checked pattern as getAttachmentDao, caching a NoteCoreDao_Impl bound to this
   * database in noteCoreDao.
   */
  @Override
  public NoteCoreDao getNoteDao() {
    if (this.noteCoreDao != null)
      return this.noteCoreDao; 
    synchronized (this) {
      if (this.noteCoreDao == null)
        this.noteCoreDao = new NoteCoreDao_Impl(this); 
      return this.noteCoreDao;
    } 
  }
  
  /**
   * Same double-checked pattern, building a GroupDao_Impl and caching it in the notePropertyDao
   * field.
   */
  @Override
  public GroupDao getGroupDao() {
    if (this.notePropertyDao != null)
      return this.notePropertyDao; 
    synchronized (this) {
      if (this.notePropertyDao == null)
        this.notePropertyDao = new GroupDao_Impl(this); 
      return this.notePropertyDao;
    } 
  }
  
  /**
   * Same double-checked pattern, building a RemindDao_Impl and caching it in the noteSyncDao
   * field.
   */
  @Override
  public RemindDao getRemindDao() {
    if (this.noteSyncDao != null)
      return this.noteSyncDao; 
    synchronized (this) {
      if (this.noteSyncDao == null)
        this.noteSyncDao = new RemindDao_Impl(this); 
      return this.noteSyncDao;
    } 
  }
  
  /**
   * Same double-checked pattern, caching a ThemeDao_Impl in themeDao.
   */
  @Override
  public ThemeDao getThemeDao() {
    if (this.themeDao != null)
      return this.themeDao; 
    synchronized (this) {
      if (this.themeDao == null)
        this.themeDao = new ThemeDao_Impl(this); 
      return this.themeDao;
    } 
  }
  
  /**
   * Same double-checked pattern, caching a UserDao_Impl in userDao.
   */
  @Override
  public UserDao getUserDao() {
    if (this.userDao != null)
      return this.userDao; 
    synchronized (this) {
      if (this.userDao == null)
        this.userDao = new UserDao_Impl(this); 
      return this.userDao;
    } 
  }
  
  /**
   * Empties all twelve tables in one transaction, then compacts the database file. Row deletion is
   * all-or-nothing, but the checkpoint and VACUUM in the finally block run whether or not the
   * deletes succeeded.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and VACUUM below block on disk work.
    super.assertNotMainThread();
    // The writable database is used both for the deletes and for the post-transaction checkpoint
    // and VACUUM, which must run on the same connection.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Starting the transaction through the RoomDatabase wrapper, rather than directly on _db,
      // lets Room track it and notify the invalidation tracker when it ends.
      super.beginTransaction();
      // Delete order does not matter here, since every table is validated with an empty
      // foreign-key set, so no delete can be blocked by a reference from another table.
      _db.execSQL("DELETE FROM `t_group`");
      _db.execSQL("DELETE FROM `t_note_core`");
      _db.execSQL("DELETE FROM `t_note_property`");
      _db.execSQL("DELETE FROM `t_note_sync`");
      _db.execSQL("DELETE FROM `t_user`");
      _db.execSQL("DELETE FROM `t_attachment_upload`");
      _db.execSQL("DELETE FROM `t_remind`");
      _db.execSQL("DELETE FROM `t_note_upload_delete`");
      _db.execSQL("DELETE FROM `t_note_upload_update_delete`");
      _db.execSQL("DELETE FROM `t_note_upload_property`");
      _db.execSQL("DELETE FROM `t_note_upload_core`");
      _db.execSQL("DELETE FROM `t_theme`");
      // Only marked successful after all twelve deletes; if any execSQL throws, this is skipped
      // and endTransaction rolls every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back depending on whether setTransactionSuccessful was reached, and lets
      // the invalidation tracker report the cleared tables to observers.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log back into the main database file so the
      // VACUUM below can reclaim space; the returned cursor is closed at once since only the side
      // effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller had already
      // opened an outer transaction that is still active after this method's own one ended.
      if (!_db.inTransaction()) {
        // Rebuilds the file to drop the pages freed by the deletes; on a large database this can
        // take a while.
        _db.execSQL("VACUUM");
      }
    }
  }
  
  /**
   * Builds the tracker that lets queries and observers learn when any of the twelve tables change.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table has a shadow (full-text) table to map back to a content table.
    HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // These names are what observers can subscribe to; a table left out here would change without
    // notifying anyone, which is why the list matches the tables created in createAllTables.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[] { "t_group", "t_note_core", "t_note_property", "t_note_sync", "t_user", "t_attachment_upload", "t_remind", "t_note_upload_delete", "t_note_upload_update_delete", "t_note_upload_property", "t_note_upload_core", "t_theme" });
  }
  
  /**
   * Creates the low-level open helper from the factory in the builder configuration, using the
   * configured context and file name, with a RoomOpenHelper callback that runs the schema delegate
   * below.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 5, and RoomOpenHelper compares the first of the two
    // trailing hash strings with the one written into room_master_table, so any change to a table
    // definition has to be matched in createAllTables, onValidateSchema and that string.
    return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            // Runs on a fresh database file and after dropAllTables during a destructive
            // migration; IF NOT EXISTS keeps each statement harmless if the table is already
            // there.
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
              // The composite primary key (group_id, group_user_id) lets one group id exist once
              // per user: rows ("g1","u1") and ("g1","u2") can both be stored, while a second
              // ("g1","u1") violates the key.
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_group` (`group_id` TEXT NOT NULL, `group_name` TEXT, `group_order` INTEGER NOT NULL, `group_invalid` INTEGER NOT NULL, `group_update_time` INTEGER NOT NULL, `group_user_id` TEXT NOT NULL, `group_upload_status` INTEGER NOT NULL, `group_color` INTEGER NOT NULL, `group_count` INTEGER NOT NULL, PRIMARY KEY(`group_id`, `group_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_core` (`t_note_core_id` TEXT NOT NULL, `t_note_core_title` TEXT, `t_note_core_summary` TEXT, `t_note_core_thumbnails_file_key` TEXT, `t_note_core_version` INTEGER NOT NULL, `t_note_core_update_time` INTEGER NOT NULL, `t_note_core_user_id` TEXT NOT NULL, `t_note_core_thumb_list` TEXT, `t_note_core_thumb_total` INTEGER NOT NULL, `t_note_core_audio_time` INTEGER NOT NULL, PRIMARY KEY(`t_note_core_id`, `t_note_core_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_property` (`t_note_property_id` TEXT NOT NULL, `t_note_property_star` INTEGER NOT NULL, `t_note_property_remind_time` INTEGER NOT NULL, `t_note_property_remind_cycle` INTEGER NOT NULL, `t_note_property_skin_color` INTEGER NOT NULL, `t_note_property_user_id` TEXT NOT NULL, `t_note_property_group_id` TEXT, `t_note_property_version` INTEGER NOT NULL, `t_note_property_update_time` INTEGER NOT NULL, `t_note_property_invalid` INTEGER NOT NULL, PRIMARY KEY(`t_note_property_id`, `t_note_property_user_id`))");
              // Holds the note core columns and the note property columns side by side in one row,
              // keyed like t_note_core by (note id, user id). Every property column here is
              // nullable, so a row can carry core data with all property columns NULL.
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_sync` (`t_note_sync_server_note_version` INTEGER NOT NULL, `t_note_sync_server_info_version` INTEGER NOT NULL, `t_note_sync_last_fail_time` INTEGER NOT NULL, `t_note_sync_fail_number` INTEGER NOT NULL, `t_note_core_id` TEXT NOT NULL, `t_note_core_title` TEXT, `t_note_core_summary` TEXT, `t_note_core_thumbnails_file_key` TEXT, `t_note_core_version` INTEGER NOT NULL, `t_note_core_update_time` INTEGER NOT NULL, `t_note_core_user_id` TEXT NOT NULL, `t_note_core_thumb_list` TEXT, `t_note_core_thumb_total` INTEGER NOT NULL, `t_note_core_audio_time` INTEGER NOT NULL, `t_note_property_id` TEXT, `t_note_property_star` INTEGER, `t_note_property_remind_time` INTEGER, `t_note_property_remind_cycle` INTEGER, `t_note_property_skin_color` INTEGER, `t_note_property_user_id` TEXT, `t_note_property_group_id` TEXT, `t_note_property_version` INTEGER, `t_note_property_update_time` INTEGER, `t_note_property_invalid` INTEGER, PRIMARY KEY(`t_note_core_id`, `t_note_core_user_id`))");
              // Keyed by user id alone, unlike most other tables, so each user id holds at most
              // one row.
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_user` (`t_user_id` TEXT NOT NULL, `t_user_nick` TEXT, `t_user_avatar` TEXT, `t_user_token` TEXT, PRIMARY KEY(`t_user_id`))");
              // Keyed by the file path alone, with a nullable user id, so the same path cannot
              // appear twice even for different users.
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_attachment_upload` (`t_attachment_upload_path` TEXT NOT NULL, `t_attachment_upload_file_key` TEXT, `t_attachment_upload_user_id` TEXT, `t_attachment_upload_last_fail_time` INTEGER NOT NULL, `t_attachment_upload_fail_number` INTEGER NOT NULL, PRIMARY KEY(`t_attachment_upload_path`))");
              // Keyed by note id only, so each note id has at most one row and its integer request
              // code.
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_remind` (`t_remind_note_id` TEXT NOT NULL, `t_remind_request_code` INTEGER NOT NULL, PRIMARY KEY(`t_remind_note_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_upload_delete` (`t_note_upload_id` TEXT NOT NULL, `t_note_upload_user_id` TEXT NOT NULL, `t_note_upload_last_fail_time` INTEGER NOT NULL, `t_note_upload_fail_number` INTEGER NOT NULL, PRIMARY KEY(`t_note_upload_id`, `t_note_upload_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_upload_update_delete` (`t_note_upload_id` TEXT NOT NULL, `t_note_upload_user_id` TEXT NOT NULL, `t_note_upload_last_fail_time` INTEGER NOT NULL, `t_note_upload_fail_number` INTEGER NOT NULL, `t_note_upload_content` INTEGER NOT NULL, `t_note_upload_property` INTEGER NOT NULL, PRIMARY KEY(`t_note_upload_id`, `t_note_upload_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_upload_property` (`t_note_upload_id` TEXT NOT NULL, `t_note_upload_user_id` TEXT NOT NULL, `t_note_upload_update_index` INTEGER NOT NULL, `t_note_upload_last_fail_time` INTEGER NOT NULL, `t_note_upload_fail_number` INTEGER NOT NULL, PRIMARY KEY(`t_note_upload_id`, `t_note_upload_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_note_upload_core` (`t_note_upload_id` TEXT NOT NULL, `t_note_upload_user_id` TEXT NOT NULL, `t_note_upload_update_index` INTEGER NOT NULL, `t_note_upload_last_fail_time` INTEGER NOT NULL, `t_note_upload_fail_number` INTEGER NOT NULL, PRIMARY KEY(`t_note_upload_id`, `t_note_upload_user_id`))");
              db.execSQL("CREATE TABLE IF NOT EXISTS `t_theme` (`theme_id` TEXT NOT NULL, `theme_name` TEXT, `theme_inner_name` TEXT, `theme_tag` TEXT, `theme_category` TEXT, `theme_remarks` TEXT, `theme_desc` TEXT, `theme_thumbnail` TEXT, `theme_filling_color_1` TEXT, `theme_filling_color_2` TEXT, `theme_filling_color_3` TEXT, `theme_filling_color_4` TEXT, `theme_filling_color_5` TEXT, `theme_filling_color_6` TEXT, `theme_filling_color_7` TEXT, `theme_filling_color_8` TEXT, `theme_filling_color_9` TEXT, `theme_filling_color_10` TEXT, `theme_filling_color_11` TEXT, `theme_filling_color_12` TEXT, `theme_filling_color_13` TEXT, `theme_filling_color_14` TEXT, `theme_filling_color_15` TEXT, `theme_filling_color_16` TEXT, `theme_filling_color_17` TEXT, `theme_filling_color_18` TEXT, `theme_filling_color_19` TEXT, `theme_filling_color_20` TEXT, `theme_txt_color_1` TEXT, `theme_txt_color_2` TEXT, `theme_txt_color_3` TEXT, `theme_txt_color_4` TEXT, `theme_txt_color_5` TEXT, `theme_txt_color_6` TEXT, `theme_txt_color_7` TEXT, `theme_txt_color_8` TEXT, `theme_txt_color_9` TEXT, `theme_txt_color_10` TEXT, `theme_previews` TEXT, `theme_url` TEXT, `theme_client_version` INTEGER NOT NULL, `theme_channel` TEXT, `theme_type` INTEGER NOT NULL, `theme_create_time` INTEGER NOT NULL, `theme_modify_time` INTEGER NOT NULL, `theme_md5` TEXT, `theme_invalid` INTEGER NOT NULL, `theme_version` INTEGER NOT NULL, `theme_status_bar_translucent` INTEGER NOT NULL, `theme_background_use_image` INTEGER NOT NULL, `theme_active` INTEGER NOT NULL, `theme_user_id` TEXT NOT NULL, PRIMARY KEY(`theme_id`, `theme_user_id`))");
              // Room's own bookkeeping table, created alongside the entity tables so the identity
              // check has somewhere to read from.
              db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
              // INSERT OR REPLACE keeps a single row keyed 42; dropAllTables leaves
              // room_master_table in place, so on re-creation this overwrites the old hash instead
              // of failing on the existing key.
              db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1c012d650c2fb3b26f3ba88ff07af90a')");
            }
            
            // Used for destructive migrations: drops the twelve entity tables, then tells each
            // registered callback about it. room_master_table is not dropped here, and its row is
            // rewritten by createAllTables afterwards.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
              db.execSQL("DROP TABLE IF EXISTS `t_group`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_core`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_property`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_sync`");
              db.execSQL("DROP TABLE IF EXISTS `t_user`");
              db.execSQL("DROP TABLE IF EXISTS `t_attachment_upload`");
              db.execSQL("DROP TABLE IF EXISTS `t_remind`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_upload_delete`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_upload_update_delete`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_upload_property`");
              db.execSQL("DROP TABLE IF EXISTS `t_note_upload_core`");
              db.execSQL("DROP TABLE IF EXISTS `t_theme`");
              // mCallbacks is null when the builder had no callbacks added, so the null check
              // guards every dispatch loop in this delegate.
              if (NoteDatabase_Impl.this.mCallbacks != null) {
                int size = NoteDatabase_Impl.this.mCallbacks.size();
                for (int i = 0; i < size; i++)
                  ((RoomDatabase.Callback)NoteDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db); 
              } 
            }
            
            // Forwards database creation to the registered callbacks, after the tables exist.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
              if (NoteDatabase_Impl.this.mCallbacks != null) {
                int size = NoteDatabase_Impl.this.mCallbacks.size();
                for (int i = 0; i < size; i++)
                  ((RoomDatabase.Callback)NoteDatabase_Impl.this.mCallbacks.get(i)).onCreate(db); 
              } 
            }
            
            // Runs on every open after creation or migration has finished; the order inside
            // matters for callbacks that use this database.
            @Override
            public void onOpen(SupportSQLiteDatabase db) {
              // Stores the opened connection on the RoomDatabase before anything else, so
              // callbacks dispatched below already see an open database.
              NoteDatabase_Impl.this.mDatabase = db;
              // Installs the tracker's bookkeeping on this connection; it must happen before
              // callbacks run queries, otherwise their changes would not reach observers.
              NoteDatabase_Impl.this.internalInitInvalidationTracker(db);
              if (NoteDatabase_Impl.this.mCallbacks != null) {
                int size = NoteDatabase_Impl.this.mCallbacks.size();
                for (int i = 0; i < size; i++)
                  ((RoomDatabase.Callback)NoteDatabase_Impl.this.mCallbacks.get(i)).onOpen(db); 
              } 
            }
            
            // Removes any full-text sync triggers left after a migration; the shadow-table map in
            // createInvalidationTracker is empty, so none are expected to be present.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
              DBUtil.dropFtsSyncTriggers(db);
            }
            
            // No preparation is needed before migrations run.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {}
            
            // Checks each of the twelve tables in turn against the structure this class expects
            // and returns a failure for the first one that differs, with Room failing the open
            // with the message built here. Only when all twelve match is a success result
            // returned.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
              // The same map variable is reused for each table after t_group, with its initial
              // capacity set to that table's column count (9 here, 24 for t_note_sync, 52 for
              // t_theme).
              HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(9);
              // TableInfo.Column takes name, type, not-null flag and primary-key position;
              // position 1 makes group_id the first key column, and 0 on the other columns means
              // they are outside the key.
              columns.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 1, null, 1));
              columns.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
              columns.put("group_order", new TableInfo.Column("group_order", "INTEGER", true, 0, null, 1));
              columns.put("group_invalid", new TableInfo.Column("group_invalid", "INTEGER", true, 0, null, 1));
              columns.put("group_update_time", new TableInfo.Column("group_update_time", "INTEGER", true, 0, null, 1));
              // Position 2 makes group_user_id the second key column, matching PRIMARY
              // KEY(group_id, group_user_id) in createAllTables; a different order would fail
              // validation.
              columns.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", true, 2, null, 1));
              columns.put("group_upload_status", new TableInfo.Column("group_upload_status", "INTEGER", true, 0, null, 1));
              columns.put("group_color", new TableInfo.Column("group_color", "INTEGER", true, 0, null, 1));
              columns.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0, null, 1));
              // Empty sets mean the expected table has no foreign keys and no indices, so an index
              // added to the live table by hand would make the comparison fail.
              HashSet<TableInfo.ForeignKey> groupForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> groupIndices = new HashSet<TableInfo.Index>(0);
              TableInfo groupInfo = new TableInfo("t_group", columns, groupForeignKeys, groupIndices);
              // Reads the live table's columns, keys and indices from the database to compare with
              // the expected description.
              TableInfo groupExisting = TableInfo.read(db, "t_group");
              // On mismatch the message names the table and its entity class, then prints the
              // expected and found descriptions, which is the quickest way to see which column
              // differs.
              if (!groupInfo.equals(groupExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_group(cn.norvavio.note.common.bean.GroupBean).\n Expected:\n" + groupInfo + "\n Found:\n" + groupExisting);
              // Starts the t_note_core description with a fresh map, so nothing from t_group
              // carries over.
              columns = new HashMap<String, TableInfo.Column>(10);
              columns.put("t_note_core_id", new TableInfo.Column("t_note_core_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_core_title", new TableInfo.Column("t_note_core_title", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_summary", new TableInfo.Column("t_note_core_summary", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_thumbnails_file_key", new TableInfo.Column("t_note_core_thumbnails_file_key", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_version", new TableInfo.Column("t_note_core_version", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_update_time", new TableInfo.Column("t_note_core_update_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_user_id", new TableInfo.Column("t_note_core_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_core_thumb_list", new TableInfo.Column("t_note_core_thumb_list", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_thumb_total", new TableInfo.Column("t_note_core_thumb_total", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_audio_time", new TableInfo.Column("t_note_core_audio_time", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> noteCoreForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> noteCoreIndices = new HashSet<TableInfo.Index>(0);
              TableInfo noteCoreInfo = new TableInfo("t_note_core", columns, noteCoreForeignKeys, noteCoreIndices);
              TableInfo noteCoreExisting = TableInfo.read(db, "t_note_core");
              if (!noteCoreInfo.equals(noteCoreExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_core(cn.norvavio.note.common.bean.NoteCoreBean).\n Expected:\n" + noteCoreInfo + "\n Found:\n" + noteCoreExisting);
              columns = new HashMap<String, TableInfo.Column>(10);
              columns.put("t_note_property_id", new TableInfo.Column("t_note_property_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_property_star", new TableInfo.Column("t_note_property_star", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_remind_time", new TableInfo.Column("t_note_property_remind_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_remind_cycle", new TableInfo.Column("t_note_property_remind_cycle", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_skin_color", new TableInfo.Column("t_note_property_skin_color", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_user_id", new TableInfo.Column("t_note_property_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_property_group_id", new TableInfo.Column("t_note_property_group_id", "TEXT", false, 0, null, 1));
              columns.put("t_note_property_version", new TableInfo.Column("t_note_property_version", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_update_time", new TableInfo.Column("t_note_property_update_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_property_invalid", new TableInfo.Column("t_note_property_invalid", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> notePropertyForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> notePropertyIndices = new HashSet<TableInfo.Index>(0);
              TableInfo notePropertyInfo = new TableInfo("t_note_property", columns, notePropertyForeignKeys, notePropertyIndices);
              TableInfo notePropertyExisting = TableInfo.read(db, "t_note_property");
              if (!notePropertyInfo.equals(notePropertyExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_property(cn.norvavio.note.common.bean.NotePropertyBean).\n Expected:\n" + notePropertyInfo + "\n Found:\n" + notePropertyExisting);
              // The t_note_sync description has 24 columns: four sync counters, ten core columns
              // with the same types and key positions as t_note_core, and ten property columns.
              columns = new HashMap<String, TableInfo.Column>(24);
              columns.put("t_note_sync_server_note_version", new TableInfo.Column("t_note_sync_server_note_version", "INTEGER", true, 0, null, 1));
              columns.put("t_note_sync_server_info_version", new TableInfo.Column("t_note_sync_server_info_version", "INTEGER", true, 0, null, 1));
              columns.put("t_note_sync_last_fail_time", new TableInfo.Column("t_note_sync_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_sync_fail_number", new TableInfo.Column("t_note_sync_fail_number", "INTEGER", true, 0, null, 1));
              // The key here is (t_note_core_id, t_note_core_user_id), positions 1 and 2, the same
              // as in t_note_core.
              columns.put("t_note_core_id", new TableInfo.Column("t_note_core_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_core_title", new TableInfo.Column("t_note_core_title", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_summary", new TableInfo.Column("t_note_core_summary", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_thumbnails_file_key", new TableInfo.Column("t_note_core_thumbnails_file_key", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_version", new TableInfo.Column("t_note_core_version", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_update_time", new TableInfo.Column("t_note_core_update_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_user_id", new TableInfo.Column("t_note_core_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_core_thumb_list", new TableInfo.Column("t_note_core_thumb_list", "TEXT", false, 0, null, 1));
              columns.put("t_note_core_thumb_total", new TableInfo.Column("t_note_core_thumb_total", "INTEGER", true, 0, null, 1));
              columns.put("t_note_core_audio_time", new TableInfo.Column("t_note_core_audio_time", "INTEGER", true, 0, null, 1));
              // From here on every property column is marked nullable and outside the key, unlike
              // in t_note_property where most are NOT NULL and the id is key position 1; this must
              // match the DDL for t_note_sync exactly.
              columns.put("t_note_property_id", new TableInfo.Column("t_note_property_id", "TEXT", false, 0, null, 1));
              columns.put("t_note_property_star", new TableInfo.Column("t_note_property_star", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_remind_time", new TableInfo.Column("t_note_property_remind_time", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_remind_cycle", new TableInfo.Column("t_note_property_remind_cycle", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_skin_color", new TableInfo.Column("t_note_property_skin_color", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_user_id", new TableInfo.Column("t_note_property_user_id", "TEXT", false, 0, null, 1));
              columns.put("t_note_property_group_id", new TableInfo.Column("t_note_property_group_id", "TEXT", false, 0, null, 1));
              columns.put("t_note_property_version", new TableInfo.Column("t_note_property_version", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_update_time", new TableInfo.Column("t_note_property_update_time", "INTEGER", false, 0, null, 1));
              columns.put("t_note_property_invalid", new TableInfo.Column("t_note_property_invalid", "INTEGER", false, 0, null, 1));
              HashSet<TableInfo.ForeignKey> noteSyncForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> noteSyncIndices = new HashSet<TableInfo.Index>(0);
              TableInfo noteSyncInfo = new TableInfo("t_note_sync", columns, noteSyncForeignKeys, noteSyncIndices);
              TableInfo noteSyncExisting = TableInfo.read(db, "t_note_sync");
              if (!noteSyncInfo.equals(noteSyncExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_sync(cn.norvavio.note.common.bean.NoteSyncBean).\n Expected:\n" + noteSyncInfo + "\n Found:\n" + noteSyncExisting);
              // Only t_user_id is in the key and not null; nick, avatar and token may be NULL.
              columns = new HashMap<String, TableInfo.Column>(4);
              columns.put("t_user_id", new TableInfo.Column("t_user_id", "TEXT", true, 1, null, 1));
              columns.put("t_user_nick", new TableInfo.Column("t_user_nick", "TEXT", false, 0, null, 1));
              columns.put("t_user_avatar", new TableInfo.Column("t_user_avatar", "TEXT", false, 0, null, 1));
              columns.put("t_user_token", new TableInfo.Column("t_user_token", "TEXT", false, 0, null, 1));
              HashSet<TableInfo.ForeignKey> userForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> userIndices = new HashSet<TableInfo.Index>(0);
              TableInfo userInfo = new TableInfo("t_user", columns, userForeignKeys, userIndices);
              TableInfo userExisting = TableInfo.read(db, "t_user");
              if (!userInfo.equals(userExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_user(cn.norvavio.note.common.bean.UserBean).\n Expected:\n" + userInfo + "\n Found:\n" + userExisting);
              // The path column is the single key column; file key and user id are nullable while
              // both failure counters are required.
              columns = new HashMap<String, TableInfo.Column>(5);
              columns.put("t_attachment_upload_path", new TableInfo.Column("t_attachment_upload_path", "TEXT", true, 1, null, 1));
              columns.put("t_attachment_upload_file_key", new TableInfo.Column("t_attachment_upload_file_key", "TEXT", false, 0, null, 1));
              columns.put("t_attachment_upload_user_id", new TableInfo.Column("t_attachment_upload_user_id", "TEXT", false, 0, null, 1));
              columns.put("t_attachment_upload_last_fail_time", new TableInfo.Column("t_attachment_upload_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_attachment_upload_fail_number", new TableInfo.Column("t_attachment_upload_fail_number", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> attachmentUploadForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> attachmentUploadIndices = new HashSet<TableInfo.Index>(0);
              TableInfo attachmentUploadInfo = new TableInfo("t_attachment_upload", columns, attachmentUploadForeignKeys, attachmentUploadIndices);
              TableInfo attachmentUploadExisting = TableInfo.read(db, "t_attachment_upload");
              if (!attachmentUploadInfo.equals(attachmentUploadExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_attachment_upload(cn.norvavio.note.common.bean.AttachmentUploadBean).\n Expected:\n" + attachmentUploadInfo + "\n Found:\n" + attachmentUploadExisting);
              // Two columns, the note id as the only key column and a required integer request
              // code.
              columns = new HashMap<String, TableInfo.Column>(2);
              columns.put("t_remind_note_id", new TableInfo.Column("t_remind_note_id", "TEXT", true, 1, null, 1));
              columns.put("t_remind_request_code", new TableInfo.Column("t_remind_request_code", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> remindForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> remindIndices = new HashSet<TableInfo.Index>(0);
              TableInfo remindInfo = new TableInfo("t_remind", columns, remindForeignKeys, remindIndices);
              TableInfo remindExisting = TableInfo.read(db, "t_remind");
              if (!remindInfo.equals(remindExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_remind(cn.norvavio.note.common.bean.NoteRemindBean).\n Expected:\n" + remindInfo + "\n Found:\n" + remindExisting);
              // Four columns keyed by (upload id, user id), the same two-column key used by the
              // other three t_note_upload_* tables.
              columns = new HashMap<String, TableInfo.Column>(4);
              columns.put("t_note_upload_id", new TableInfo.Column("t_note_upload_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_upload_user_id", new TableInfo.Column("t_note_upload_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_upload_last_fail_time", new TableInfo.Column("t_note_upload_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_fail_number", new TableInfo.Column("t_note_upload_fail_number", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> uploadDeleteForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> uploadDeleteIndices = new HashSet<TableInfo.Index>(0);
              TableInfo uploadDeleteInfo = new TableInfo("t_note_upload_delete", columns, uploadDeleteForeignKeys, uploadDeleteIndices);
              TableInfo uploadDeleteExisting = TableInfo.read(db, "t_note_upload_delete");
              if (!uploadDeleteInfo.equals(uploadDeleteExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_upload_delete(cn.norvavio.note.common.bean.NoteUploadDeleteBean).\n Expected:\n" + uploadDeleteInfo + "\n Found:\n" + uploadDeleteExisting);
              // Extends the four delete-queue columns with two required integer columns,
              // t_note_upload_content and t_note_upload_property.
              columns = new HashMap<String, TableInfo.Column>(6);
              columns.put("t_note_upload_id", new TableInfo.Column("t_note_upload_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_upload_user_id", new TableInfo.Column("t_note_upload_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_upload_last_fail_time", new TableInfo.Column("t_note_upload_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_fail_number", new TableInfo.Column("t_note_upload_fail_number", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_content", new TableInfo.Column("t_note_upload_content", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_property", new TableInfo.Column("t_note_upload_property", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> uploadUpdateDeleteForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> uploadUpdateDeleteIndices = new HashSet<TableInfo.Index>(0);
              TableInfo uploadUpdateDeleteInfo = new TableInfo("t_note_upload_update_delete", columns, uploadUpdateDeleteForeignKeys, uploadUpdateDeleteIndices);
              TableInfo uploadUpdateDeleteExisting = TableInfo.read(db, "t_note_upload_update_delete");
              if (!uploadUpdateDeleteInfo.equals(uploadUpdateDeleteExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_upload_update_delete(cn.norvavio.note.common.bean.NoteUploadUpdateDeleteBean).\n Expected:\n" + uploadUpdateDeleteInfo + "\n Found:\n" + uploadUpdateDeleteExisting);
              // Shares its exact column set with t_note_upload_core below; the two are validated
              // separately because each is its own table.
              columns = new HashMap<String, TableInfo.Column>(5);
              columns.put("t_note_upload_id", new TableInfo.Column("t_note_upload_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_upload_user_id", new TableInfo.Column("t_note_upload_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_upload_update_index", new TableInfo.Column("t_note_upload_update_index", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_last_fail_time", new TableInfo.Column("t_note_upload_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_fail_number", new TableInfo.Column("t_note_upload_fail_number", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> uploadPropertyForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> uploadPropertyIndices = new HashSet<TableInfo.Index>(0);
              TableInfo uploadPropertyInfo = new TableInfo("t_note_upload_property", columns, uploadPropertyForeignKeys, uploadPropertyIndices);
              TableInfo uploadPropertyExisting = TableInfo.read(db, "t_note_upload_property");
              if (!uploadPropertyInfo.equals(uploadPropertyExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_upload_property(cn.norvavio.note.common.bean.NoteUploadPropertyBean).\n Expected:\n" + uploadPropertyInfo + "\n Found:\n" + uploadPropertyExisting);
              // Same five columns and key positions as t_note_upload_property.
              columns = new HashMap<String, TableInfo.Column>(5);
              columns.put("t_note_upload_id", new TableInfo.Column("t_note_upload_id", "TEXT", true, 1, null, 1));
              columns.put("t_note_upload_user_id", new TableInfo.Column("t_note_upload_user_id", "TEXT", true, 2, null, 1));
              columns.put("t_note_upload_update_index", new TableInfo.Column("t_note_upload_update_index", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_last_fail_time", new TableInfo.Column("t_note_upload_last_fail_time", "INTEGER", true, 0, null, 1));
              columns.put("t_note_upload_fail_number", new TableInfo.Column("t_note_upload_fail_number", "INTEGER", true, 0, null, 1));
              HashSet<TableInfo.ForeignKey> uploadCoreForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> uploadCoreIndices = new HashSet<TableInfo.Index>(0);
              TableInfo uploadCoreInfo = new TableInfo("t_note_upload_core", columns, uploadCoreForeignKeys, uploadCoreIndices);
              TableInfo uploadCoreExisting = TableInfo.read(db, "t_note_upload_core");
              if (!uploadCoreInfo.equals(uploadCoreExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_note_upload_core(cn.norvavio.note.common.bean.NoteUploadCoreBean).\n Expected:\n" + uploadCoreInfo + "\n Found:\n" + uploadCoreExisting);
              // Uses its own map variable, sized for the 52 columns of t_theme: eight descriptive
              // texts, twenty filling colours, ten text colours and fourteen further fields.
              HashMap<String, TableInfo.Column> themeColumns = new HashMap<String, TableInfo.Column>(52);
              themeColumns.put("theme_id", new TableInfo.Column("theme_id", "TEXT", true, 1, null, 1));
              themeColumns.put("theme_name", new TableInfo.Column("theme_name", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_inner_name", new TableInfo.Column("theme_inner_name", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_tag", new TableInfo.Column("theme_tag", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_category", new TableInfo.Column("theme_category", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_remarks", new TableInfo.Column("theme_remarks", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_desc", new TableInfo.Column("theme_desc", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_thumbnail", new TableInfo.Column("theme_thumbnail", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_1", new TableInfo.Column("theme_filling_color_1", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_2", new TableInfo.Column("theme_filling_color_2", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_3", new TableInfo.Column("theme_filling_color_3", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_4", new TableInfo.Column("theme_filling_color_4", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_5", new TableInfo.Column("theme_filling_color_5", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_6", new TableInfo.Column("theme_filling_color_6", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_7", new TableInfo.Column("theme_filling_color_7", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_8", new TableInfo.Column("theme_filling_color_8", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_9", new TableInfo.Column("theme_filling_color_9", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_10", new TableInfo.Column("theme_filling_color_10", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_11", new TableInfo.Column("theme_filling_color_11", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_12", new TableInfo.Column("theme_filling_color_12", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_13", new TableInfo.Column("theme_filling_color_13", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_14", new TableInfo.Column("theme_filling_color_14", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_15", new TableInfo.Column("theme_filling_color_15", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_16", new TableInfo.Column("theme_filling_color_16", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_17", new TableInfo.Column("theme_filling_color_17", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_18", new TableInfo.Column("theme_filling_color_18", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_19", new TableInfo.Column("theme_filling_color_19", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_filling_color_20", new TableInfo.Column("theme_filling_color_20", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_1", new TableInfo.Column("theme_txt_color_1", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_2", new TableInfo.Column("theme_txt_color_2", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_3", new TableInfo.Column("theme_txt_color_3", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_4", new TableInfo.Column("theme_txt_color_4", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_5", new TableInfo.Column("theme_txt_color_5", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_6", new TableInfo.Column("theme_txt_color_6", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_7", new TableInfo.Column("theme_txt_color_7", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_8", new TableInfo.Column("theme_txt_color_8", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_9", new TableInfo.Column("theme_txt_color_9", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_txt_color_10", new TableInfo.Column("theme_txt_color_10", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_previews", new TableInfo.Column("theme_previews", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_url", new TableInfo.Column("theme_url", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_client_version", new TableInfo.Column("theme_client_version", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_channel", new TableInfo.Column("theme_channel", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_type", new TableInfo.Column("theme_type", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_create_time", new TableInfo.Column("theme_create_time", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_modify_time", new TableInfo.Column("theme_modify_time", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_md5", new TableInfo.Column("theme_md5", "TEXT", false, 0, null, 1));
              themeColumns.put("theme_invalid", new TableInfo.Column("theme_invalid", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_version", new TableInfo.Column("theme_version", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_status_bar_translucent", new TableInfo.Column("theme_status_bar_translucent", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_background_use_image", new TableInfo.Column("theme_background_use_image", "INTEGER", true, 0, null, 1));
              themeColumns.put("theme_active", new TableInfo.Column("theme_active", "INTEGER", true, 0, null, 1));
              // theme_user_id is key position 2 after theme_id, so the same theme id can be stored
              // once per user.
              themeColumns.put("theme_user_id", new TableInfo.Column("theme_user_id", "TEXT", true, 2, null, 1));
              HashSet<TableInfo.ForeignKey> themeForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
              HashSet<TableInfo.Index> themeIndices = new HashSet<TableInfo.Index>(0);
              TableInfo themeInfo = new TableInfo("t_theme", themeColumns, themeForeignKeys, themeIndices);
              TableInfo themeExisting = TableInfo.read(db, "t_theme");
              // Reached only when the eleven earlier tables already matched, since each earlier
              // mismatch returns immediately.
              if (!themeInfo.equals(themeExisting))
                return new RoomOpenHelper.ValidationResult(false, "t_theme(cn.norvavio.note.common.bean.ThemeBean).\n Expected:\n" + themeInfo + "\n Found:\n" + themeExisting);
              // A success result with no message lets the open continue to onOpen.
              return new RoomOpenHelper.ValidationResult(true, null);
            }
          },"1c012d650c2fb3b26f3ba88ff07af90a", "55bff3737d0904584c0334a7a0de0312")).build());
  }
  
  /**
   * The empty array means no automatic migrations are registered, so every version change depends
   * on migrations or fallback options given to the builder.
   */
  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }
  
  /**
   * Returns an empty set since no automatic migration needs a spec instance from the builder.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }
  
  /**
   * Maps each of the six DAO interfaces to the converter classes its implementation reports
   * needing, so Room can check at build time that each one has been supplied.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // NoteCoreDao_Impl supplies its own list; each entry below follows the same pattern for one
    // DAO, matching the six getters above.
    typeConverters.put(NoteCoreDao.class, NoteCoreDao_Impl.getRequiredConverters());
    typeConverters.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    typeConverters.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    typeConverters.put(AttachmentDao.class, AttachmentDao_Impl.getRequiredConverters());
    typeConverters.put(RemindDao.class, RemindDao_Impl.getRequiredConverters());
    typeConverters.put(ThemeDao.class, ThemeDao_Impl.getRequiredConverters());
    return typeConverters;
  }
}
