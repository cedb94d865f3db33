/*
 * Exercises the note database through the DAOs that DaoManager returns by key (NOTE, GROUP,
 * REMIND, USER, THEME) under Robolectric. Before each test the manager's helper is closed and a
 * new DaoManager is put in place through reflection. Builder helpers make model objects with only
 * user, id and a name or title set. Most tests save these objects, read them back and assert which
 * lists and counts they land in. The upgrade tests write a version 1 schema by hand, then open it
 * through the current helper so that its upgrade runs over the prepared rows and files.
 */
package cn.norvavio.note.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import cn.norvavio.note.dao.GroupDao;
import cn.norvavio.note.dao.NoteDao;
import cn.norvavio.note.dao.RemindDao;
import cn.norvavio.note.dao.ThemeDao;
import cn.norvavio.note.dao.ThumbnailDao;
import cn.norvavio.note.dao.UserStore;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.model.Bookmark;
import cn.norvavio.note.model.Label;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteDeleteBean;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.NoteSyncBean;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTestApp.class)
public class NoteStoreTest {
    /**
     * Account user id for most rows; tests that pass null instead work on guest rows, which the
     * guest test shows are kept apart from rows under this id.
     */
    private static final String USER = "u1";

    /**
     * Set in setUp; the upgrade tests also use it to create the database file and the note
     * folders.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test's DAOs come from a DaoManager built after this
        // test's Application exists.
        reopenStore();
    }

    /**
     * DaoManager is a process singleton; each test gets one opened on its own Application, as the
     * app gets at its start.
     */
    private static void reopenStore() throws Exception {
        // The helper field is private, so it is reached by reflection. It is closed before
        // openStore replaces the instance, because after that getInstance no longer leads to the
        // old helper.
        Field helper = DaoManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        ((NoteDatabaseHelper) helper.get(DaoManager.getInstance())).close();
        openStore();
    }

    /** A new DaoManager opens the store as at an app start; the old one stays open for its holders. */
    public static void openStore() throws Exception {
        // The constructor is private and instance is a static field, so both are opened by
        // reflection; set(null, ...) writes the static field, and getInstance then returns the new
        // manager.
        Constructor<DaoManager> constructor = DaoManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = DaoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /**
     * T is inferred from the caller's target type, as with NoteDao for "NOTE"; a key paired with
     * the wrong type fails with a ClassCastException at that assignment.
     */
    private static <T> T dao(String key) {
        return DaoManager.getInstance().getDao(key);
    }

    /**
     * Only user, id and title are set; every other field keeps what the no-argument constructor
     * gives it.
     */
    private static NoteInfo info(String userId, String id, String title) {
        NoteInfo info = new NoteInfo();
        info.setUserId(userId);
        info.setId(id);
        info.setTitle(title);
        return info;
    }

    /**
     * Keyed by user and note id; star, deleted, group and remind time are set by the tests that
     * need them.
     */
    private static NoteProperty property(String userId, String id) {
        NoteProperty property = new NoteProperty();
        property.setUserId(userId);
        property.setNoteId(id);
        return property;
    }

    /**
     * Keyed by user and group id, with a display name that the group tests rename.
     */
    private static NoteGroup group(String userId, String id, String name) {
        NoteGroup group = new NoteGroup();
        group.setUserId(userId);
        group.setId(id);
        group.setName(name);
        return group;
    }

    private static ThemeInfo theme(String userId, String id) {
        ThemeInfo theme = new ThemeInfo();
        theme.setUserId(userId);
        theme.setId(id);
        return theme;
    }

    @Test
    public void noteIsStoredEditedStarredGroupedDeletedRestoredAndDeletedForGood() {
        // Walks one note through its life: saveTag writes its NoteInfo, saveFolder its
        // NoteProperty, and findNote returns a Note carrying both for that user and id.
        NoteDao notes = dao("NOTE");
        notes.saveTag(info(USER, "n1", "first"));
        notes.saveFolder(property(USER, "n1"));
        Note note = notes.findNote(USER, "n1");
        assertEquals("first", note.getNoteInfo().getTitle());
        // A note with no group and no remind time is expected in listTrashed; the list is compared
        // with equals against the Note just read.
        assertEquals(Collections.singletonList(note), notes.listTrashed(USER));

        NoteInfo edited = note.getNoteInfo();
        edited.setTitle("second");
        notes.saveTag(edited);
        NoteProperty property = notes.findFolder(USER, "n1");
        property.setStar(1);
        notes.saveFolder(property);
        assertEquals("second", notes.findNote(USER, "n1").getNoteInfo().getTitle());
        // After the star is set, countNotes for this id is expected to be 1.
        assertEquals(1, notes.countNotes(USER, "n1"));

        property.setGroupId("g1");
        notes.saveFolder(property);
        assertEquals(Collections.singletonList(note), notes.listNotesByTag(USER, "g1"));
        // Group g1 puts the note in listNotesByTag for g1 and takes it out of listTrashed.
        assertTrue(notes.listTrashed(USER).isEmpty());

        property.setDeleted(1);
        notes.saveFolder(property);
        // With deleted = 1 the note appears in listUnsynced and is no longer counted under g1;
        // setting the flag back to 0 below reverses both.
        assertEquals(Collections.singletonList(note), notes.listUnsynced(USER));
        assertEquals(0, notes.countLabels(USER, "g1"));

        property.setDeleted(0);
        notes.saveFolder(property);
        assertTrue(notes.listUnsynced(USER).isEmpty());
        assertEquals(1, notes.countLabels(USER, "g1"));

        // deleteIds removes the whole note, so findNote returns null.
        notes.deleteIds(USER, Collections.singletonList("n1"));
        assertNull(notes.findNote(USER, "n1"));
    }

    @Test
    public void purgeOfADeletedNoteClearsEveryTableAndKeepsOtherNotes() {
        NoteDao notes = dao("NOTE");
        // Two notes alike except for the deleted flag: old is 1 and kept is 0, so only old should
        // be purged.
        for (String id : new String[] {"old", "kept"}) {
            notes.saveTag(info(USER, id, id));
            NoteProperty property = property(USER, id);
            property.setDeleted("old".equals(id) ? 1 : 0);
            notes.saveFolder(property);
            // Each note gets a bookmark saved and then removed with equal arguments; the last
            // assertion checks what the two bookmark lists still hold after the purge.
            notes.saveBookmark(new Bookmark(id, USER, 0, 0L, 0));
            notes.removeBookmark(new Bookmark(id, USER, 0, 0L, 0));
        }
        // Rows in the delete, label and sync tables are added for old only, so the purge has to
        // reach each of these tables.
        NoteDeleteBean delete = new NoteDeleteBean();
        delete.setNoteId("old");
        delete.setUserId(USER);
        notes.saveDocument(delete);
        Label label = new Label();
        label.setNoteId("old");
        label.setUserId(USER);
        notes.saveLabel(label);
        NoteSyncBean sync = new NoteSyncBean();
        sync.setNoteInfo(info(USER, "old", "old"));
        sync.setNoteProperty(property(USER, "old"));
        notes.saveSetting(sync);

        // listFolders is expected to return only the property marked deleted, the one for old.
        assertEquals(1, notes.listFolders(USER).size());
        assertEquals("old", notes.listFolders(USER).get(0).getNoteId());
        // The return value is ignored; the lookups below expect this call to have removed every
        // row of old while leaving kept in place.
        notes.hasLabel(USER, "old");

        assertNull(notes.findNote(USER, "old"));
        assertNull(notes.findBookmark(USER, "old"));
        assertNull(notes.findBookmarkById(USER, "old"));
        assertNull(notes.findDocument(USER, "old"));
        assertNull(notes.findLabel(USER, "old"));
        assertNull(notes.findSetting(USER, "old"));
        assertEquals("kept", notes.findNote(USER, "kept").getNoteInfo().getTitle());
        // The two bookmark lists together must hold 2 entries after the purge.
        assertEquals(2, notes.listBookmarkIds(USER).size() + notes.listBookmarks(USER).size());
    }

    @Test
    public void guestNotesAndAccountNotesWithTheSameIdStayApart() {
        NoteDao notes = dao("NOTE");
        // A guest note (null user) and an account note share the id n1.
        notes.saveNotes(Arrays.asList(note(null, "n1", "guest"), note(USER, "n1", "account")));
        // An edit saved with a null user must change only the guest row.
        notes.saveTag(info(null, "n1", "guest edited"));

        assertEquals(1, notes.listNotesInFolder(null).size());
        // The empty string reaches the same guest rows as null, so the edited title is found.
        assertEquals("guest edited", notes.findNote("", "n1").getNoteInfo().getTitle());
        // Deleting with a null user must leave the account's n1 in place.
        notes.deleteIds(null, Collections.singletonList("n1"));
        assertNull(notes.findNote(null, "n1"));
        assertEquals("account", notes.findNote(USER, "n1").getNoteInfo().getTitle());
    }

    /**
     * Builds a Note whose info and property share the same user and id.
     */
    private static Note note(String userId, String id, String title) {
        Note note = new Note();
        note.setNoteInfo(info(userId, id, title));
        note.setNoteProperty(property(userId, id));
        return note;
    }

    @Test
    public void notesFallIntoHomeRemindGroupAndOrphanListsByTheirProperties() {
        NoteDao notes = dao("NOTE");
        // Four notes that differ only in remind time and group id.
        Note home = note(USER, "home", "");
        Note remind = note(USER, "remind", "");
        remind.getNoteProperty().setRemindTime(1000L);
        Note grouped = note(USER, "grouped", "");
        grouped.getNoteProperty().setGroupId("g1");
        Note orphan = note(USER, "orphan", "");
        orphan.getNoteProperty().setGroupId("gone");
        notes.saveNotes(Arrays.asList(home, remind, grouped, orphan));

        // home has neither group nor remind time and is the only note in listTrashed; remind, with
        // remind time 1000, is the only note in listNotes.
        assertEquals(Collections.singletonList(home), notes.listTrashed(USER));
        assertEquals(Collections.singletonList(remind), notes.listNotes(USER));
        // Given the group ids [g1], only the note whose group id is gone is returned; notes with
        // no group and the note in g1 are not.
        assertEquals(Collections.singletonList(orphan),
                notes.listNotesByIdsAndTag(USER, Collections.singletonList("g1")));
        // removeIds is expected to return true for [g1], which leaves out gone, and false for [g1,
        // gone], which names every group the notes use.
        assertTrue(notes.removeIds(USER, Collections.singletonList("g1")));
        assertFalse(notes.removeIds(USER, Arrays.asList("g1", "gone")));
    }

    @Test
    public void pendingUploadWaitsFiveMinutesAfterThreeFailures() {
        NoteDao notes = dao("NOTE");
        long now = System.currentTimeMillis();
        // failing has 3 failures stamped with the current time, so it is still inside the
        // five-minute wait and must be left out of listBookmarkIds.
        notes.saveBookmark(new Bookmark("failing", USER, 0, now, 3));
        // 6 * 60 * 1000 = 360000 ms, more than the 300000 ms of five minutes, so retry is listed
        // again despite its 3 failures.
        notes.saveBookmark(new Bookmark("retry", USER, 0, now - 6 * 60 * 1000, 3));
        // With only 2 failures, fresh is below the limit and is listed even though it is stamped
        // now.
        notes.saveBookmark(new Bookmark("fresh", USER, 0, now, 2));

        // Expected to hold retry and fresh only.
        assertEquals(2, notes.listBookmarkIds(USER).size());
        assertNull(notes.listBookmarkIds(USER).stream()
                .filter(b -> b.getNoteId().equals("failing")).findFirst().orElse(null));
    }

    @Test
    public void groupsAreCreatedRenamedCountedAndDeleted() {
        GroupDao groups = dao("GROUP");
        groups.save(group(USER, "g1", "Work"));
        groups.save(group(USER, "g2", "Home"));
        NoteGroup work = groups.find(USER, "g1");
        work.setName("Job");
        // Saving an existing id updates that row, so listValid below still counts 2.
        groups.save(work);
        assertEquals("Job", groups.find(USER, "g1").getName());
        assertEquals(2, groups.listValid(USER).size());

        NoteDao notes = dao("NOTE");
        Note note = note(USER, "n1", "");
        note.getNoteProperty().setGroupId("g1");
        notes.saveNotes(Collections.singletonList(note));
        // countLabels counts the one note placed in g1.
        assertEquals(1, notes.countLabels(USER, "g1"));

        // markInvalid moves g1 from listValid to listInvalid, and the group can still be listed.
        groups.markInvalid(USER, "g1");
        assertEquals(1, groups.listValid(USER).size());
        assertEquals(1, groups.listInvalid(USER).size());

        // A guest group (null user) is deleted outright, after which find returns null.
        groups.save(group(null, "g3", "Guest"));
        groups.delete(null, "g3");
        assertNull(groups.find(null, "g3"));
    }

    @Test
    public void groupUploadIsConfirmedOnlyWhenNothingChangedMeanwhile() {
        GroupDao groups = dao("GROUP");
        groups.save(group(USER, "g1", "Work"));
        // uploading is read before the rename and renamed after it, so the two copies differ.
        NoteGroup uploading = groups.find(USER, "g1");
        NoteGroup renamed = groups.find(USER, "g1");
        renamed.setName("Job");
        groups.save(renamed);

        // The copy read before the rename no longer matches the stored row, so markUploaded
        // refuses it and the group stays pending.
        assertFalse(groups.markUploaded(uploading));
        assertEquals(1, groups.listPendingUpload(USER).size());
        // A fresh read matches the stored row and is confirmed, which empties listPendingUpload.
        assertTrue(groups.markUploaded(groups.find(USER, "g1")));
        assertTrue(groups.listPendingUpload(USER).isEmpty());
    }

    @Test
    public void reminderCodeUserAndActiveThemeAreKept() {
        RemindDao reminds = dao("REMIND");
        // The request code stored for n1 is returned until the row is removed; after that the note
        // gives -1.
        reminds.save("n1", 7);
        assertEquals(7, reminds.requestCode("n1"));
        reminds.removeByNote("n1");
        assertEquals(-1, reminds.requestCode("n1"));

        UserStore users = dao("USER");
        UserInfo user = new UserInfo();
        user.setId(USER);
        user.setNick("Ann");
        user.setToken("token");
        // getUser returns the saved user; after clearUserToken for the same id it returns null.
        users.saveUser(user);
        assertEquals("Ann", users.getUser().getNick());
        users.clearUserToken(USER);
        assertNull(users.getUser());

        ThumbnailDao themes = dao("THEME");
        // Two themes for USER, and one for u2 with the same id a.
        themes.saveThumbnail(theme(USER, "a"));
        themes.saveThumbnail(theme(USER, "b"));
        themes.saveThumbnail(theme("u2", "a"));
        // Return values are ignored; the test expects b, the last pair looked up, to end as USER's
        // only active theme.
        themes.findThumbnailByPair(USER, "a");
        themes.findThumbnailByPair(USER, "b");
        assertEquals("b", themes.findThumbnail(USER).getId());
        assertEquals(1, themes.listThumbnails(USER).stream().filter(t -> t.getActive() == 1).count());
        // findThumbnailByPair was never called for u2, and findThumbnail returns null for that
        // user.
        assertNull(themes.findThumbnail("u2"));
    }

    @Test
    public void failedThemeReadLeavesTheThemesWritable() throws Exception {
        // SQLiteDatabase.create(null) opens an in-memory database, so the read below fails with an
        // SQLiteException.
        ThumbnailDao themes = new ThemeDao(SQLiteDatabase.create(null)); // a store without t_theme
        assertThrows(SQLiteException.class, () -> themes.findThumbnail(USER));
        // A write from another thread, as the note service makes it, meets the same error at once.
        FutureTask<Boolean> save = new FutureTask<>(() -> themes.saveThumbnail(theme(USER, "a")));
        new Thread(save).start();
        // The ten-second limit makes a write that blocks fail with a TimeoutException instead of
        // hanging the test; the write must end with an SQLiteException as the cause.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> save.get(10, TimeUnit.SECONDS));
        assertTrue(failed.getCause() instanceof SQLiteException);
    }

    /**
     * Tables as version 1 had them: no user id, the deleted flags under their old names.
     */
    public static SQLiteDatabase createVersion1Database(Context context, boolean withUploadDeleteTable) {
        // Removes any earlier wpsnote.db so the file holds only the tables created here.
        context.deleteDatabase("wpsnote.db");
        SQLiteDatabase db = context.openOrCreateDatabase("wpsnote.db", 0, null);
        // Neither table has a user column; the upgrade test later reads these rows back under the
        // null user.
        db.execSQL("CREATE TABLE t_note_core(t_note_core_id VARCHAR(32) PRIMARY KEY, t_note_core_title VARCHAR,"
                + " t_note_core_summary VARCHAR, t_note_core_thumbnails_file_key VARCHAR, t_note_core_version INT,"
                + " t_note_core_update_time LONG)");
        db.execSQL("CREATE TABLE t_note_property(t_note_property_id VARCHAR(32) PRIMARY KEY, t_note_property_star TINYINT,"
                + " t_note_property_remind_time BIGINT, t_note_property_remind_cycle TINYINT,"
                + " t_note_property_group_id VARCHAR(32), t_note_property_version INT, t_note_property_update_time LONG,"
                + " t_note_property_deleted INT)");
        db.execSQL("CREATE TABLE t_group(group_id VARCHAR(32) PRIMARY KEY, group_name VARCHAR, group_order INT,"
                + " group_deleted INT, group_update_time LONG)");
        db.execSQL("CREATE TABLE t_note_sync(t_note_sync_id VARCHAR(32) PRIMARY KEY)");
        db.execSQL("CREATE TABLE t_note_upload_core(t_note_upload_id VARCHAR(32) PRIMARY KEY)");
        db.execSQL("CREATE TABLE t_note_upload_property(t_note_upload_id VARCHAR(32) PRIMARY KEY)");
        // The rename-failure test passes false, so this table is missing when that upgrade runs.
        if (withUploadDeleteTable) {
            db.execSQL("CREATE TABLE t_note_upload_delete(t_note_upload_id VARCHAR(32) PRIMARY KEY)");
        }
        // These three tables are created with the helper's current definitions instead of being
        // written out here.
        NoteDatabaseHelper helper = new NoteDatabaseHelper(context);
        helper.createAttachmentUploadTable(db);
        helper.createUserTable(db);
        helper.createRemindTable(db);
        // Version 1 makes the next open through NoteDatabaseHelper upgrade from version 1.
        db.setVersion(1);
        return db;
    }

    @Test
    public void version1DatabaseIsUpgradedWithItsRowsKept() throws Exception {
        SQLiteDatabase db = createVersion1Database(context, true);
        // Values in column order: id n1, title, summary, thumbnail key, version 3, update time
        // 100.
        db.execSQL("INSERT INTO t_note_core VALUES('n1', 'title', 'summary', 'thumb', 3, 100)");
        // Property row: star 1, remind time 0, remind cycle 0, group g1, version 2, update time
        // 200, deleted 0.
        db.execSQL("INSERT INTO t_note_property VALUES('n1', 1, 0, 0, 'g1', 2, 200, 0)");
        // Group g1 named Work, with order 0, deleted 0 and update time 300.
        db.execSQL("INSERT INTO t_group VALUES('g1', 'Work', 0, 0, 300)");
        // Closed so that the store opened below is the only user of the file.
        db.close();
        // A note file where version 1 keeps it, in a folder named by note id directly under the
        // files root.
        File noteFile = new File(FileUtils.getFilesRoot(context), "n1/note");
        noteFile.getParentFile().mkdirs();
        noteFile.createNewFile();

        // Opening the store runs the upgrade over the prepared file.
        reopenStore();

        NoteDao notes = dao("NOTE");
        // Version 1 rows have no user, so they are read back with a null user.
        Note note = notes.findNote(null, "n1");
        assertEquals("title", note.getNoteInfo().getTitle());
        assertEquals(3, note.getNoteInfo().getVersion());
        assertEquals("g1", note.getNoteProperty().getGroupId());
        assertEquals(1, note.getNoteProperty().getStar());
        // The upgraded note is expected once in each of the two bookmark lists.
        assertEquals(1, notes.listBookmarkIds(null).size());
        assertEquals(1, notes.listBookmarks(null).size());
        NoteGroup group = ((GroupDao) dao("GROUP")).find(null, "g1");
        assertEquals("Work", group.getName());
        // The upgraded group is expected to carry upload status 1.
        assertEquals(1, group.getUploadStatus());
        assertTrue(notes.listLabels(null).isEmpty());
        assertTrue(((ThumbnailDao) dao("THEME")).listThumbnails(null).isEmpty());
        // The note file must now be in the note folder of the null user.
        assertTrue(new File(FileUtils.getUserDir(context, null, "n1"), "note").exists());
    }

    @Test
    public void failedTableRenameDuringUpgradeLeavesNoTransactionOpen() {
        // Built without t_note_upload_delete, the case this test names a failed table rename.
        SQLiteDatabase old = createVersion1Database(context, false);
        old.execSQL("INSERT INTO t_note_core VALUES('n1', 'title', 'summary', 'thumb', 3, 100)");
        old.close();

        // getWritableDatabase runs the upgrade and is expected to return normally.
        SQLiteDatabase db = new NoteDatabaseHelper(context).getWritableDatabase();

        // No transaction may be left open, and the version 1 row in t_note_core must still be
        // present.
        assertFalse(db.inTransaction());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_note_core"));
        db.close();
    }
}
