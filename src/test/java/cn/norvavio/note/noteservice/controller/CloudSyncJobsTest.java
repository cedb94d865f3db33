/*
 * Runs end-to-end sync scenarios between this device's app, with the real note service bound
 * in-process, and the local cloud server. Extra sessions of the same account on that server stand
 * for a second device. Each test starts the server with one account, clears the cached singletons
 * of the client, controller, editor facade, downloads and theme managers, binds the service and
 * signs in. tearDown signs out against a restarted server, so the shared database starts the next
 * test as a guest. Waits go through until, or through waitOnScreen when screens post delayed work,
 * and server state is read straight from the server's note store.
 */
package cn.norvavio.note.noteservice.controller;

import static cn.norvavio.note.NoteHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.api.AccountApi;
import app.note.api.NoteApi;
import app.note.api.model.NoteSummaryList;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.dao.NoteDao;
import cn.norvavio.note.db.DaoManager;
import cn.norvavio.note.db.NoteStoreTest;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.edit.KEditorLayout;
import cn.norvavio.note.edit.NoteEditView2;
import cn.norvavio.note.common.CacheDirs;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.login.web.WebLoginJsInterface;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.recyclebin.RecycleBinActivity;
import cn.norvavio.note.remind.RemindManager;
import cn.norvavio.note.theme.ThemeActivity;
import cn.norvavio.note.theme.ThemeDownloadManager;
import cn.norvavio.note.theme.ThemeDownloadTask;
import cn.norvavio.note.theme.ThemeListAdapter;
import cn.norvavio.note.theme.ThemeManager;
import cn.norvavio.note.theme.ThemeManager2;
import cn.norvavio.note.theme.ThemeServerImpl;
import cn.norvavio.note.theme.download.Download;
import cn.norvavio.note.theme.download.DownloadItem;
import cn.norvavio.note.theme.download.DownloadListener;

import com.google.gson.JsonObject;

import localcloud.AccountHandler;
import localcloud.AccountSessionHandler;
import localcloud.CloudCrypto;
import localcloud.LocalCloudServer;
import localcloud.NoteHandler;
import localcloud.SkinHandler;
import localcloud.StorageHandler;

import note.storage.NoteFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app's cloud sync with the local cloud of stubs/: the editor facade (NoteService2) and the
 * screens' NoteServiceClient calls reach the real NoteService, bound in-process. This device is
 * signed in as alice; the other device is a second session of alice calling the cloud as the note
 * service does.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobsTest {
    private Application app;
    private NoteServiceClient client;
    private LocalCloudServer server;
    /**
     * Set by the tests that open the editor, so the conflict helper and tests can later press back
     * on it.
     */
    private ActivityController<EditNoteActivity> editor;

    @Before
    public void setUp() throws Exception {
        server = LocalCloudServer.start();
        // The single account that both this device and the other device sign in as.
        server.area(AccountHandler.class).addAccount("alice", "secret");
        app = RuntimeEnvironment.getApplication();
        // Fresh client, controller and editor facade each time, so each test binds its own service.
        for (Class<?> c : new Class<?>[]{NoteServiceClient.class, NoteServiceController.class}) {
            NoteHost.clearStatic(c, "mInstance");
        }
        NoteHost.clearStatic(NoteService2.class, "sApi");
        for (Class<?> c : new Class<?>[]{Download.class, ThemeManager2.class}) {
            NoteHost.clearStatic(c, "instance");
        }
        for (Class<?> c : new Class<?>[]{ThemeDownloadManager.class, ThemeManager.class}) {
            NoteHost.clearStatic(c, "sInstance");
        }
        // The app's theme provider holds the theme cache that listens on this Application.
        ITheme.setProvider(new ThemeServerImpl());
        NoteHost.bindNoteService(app);
        client = NoteServiceClient.getInstance();
        // Every test starts signed in; NoteHost.call waits for the service's callback to answer.
        NoteHost.<Void>call(r -> client.login("alice", "secret", "cn", r));
    }

    @After
    public void tearDown() throws Exception {
        // The next test has a new Application: the reminder singleton must not unregister its
        // receivers from this one.
        NoteHost.clearStatic(RemindManager.class, "instance");
        // Signed out again, so the next test (same database) starts as a guest.
        UserInfo user = client.getOnlineUser();
        if (user != null) {
            // Some tests stop the server; restarting it lets the logout reach it.
            server.restart();
            NoteHost.<Void>call(r -> client.logout(user.getToken(), user.getId(), true, r));
        }
        server.stop();
    }

    /**
     * Reads the server's own store for the account; null if the note never reached it.
     */
    private NoteHandler.Note onServer(String id) {
        return server.area(NoteHandler.class).storeOf(server, "alice").notes.get(id);
    }

    private NoteHandler.Group groupOnServer(String id) {
        return server.area(NoteHandler.class).storeOf(server, "alice").groups.get(id);
    }

    /** A session of the other device. */
    private static String otherDevice() throws Exception {
        // Each sign-in gives a new session, which is what makes it a second device.
        return AccountApi.signIn("alice", "secret").data.getWpsSid();
    }

    /** The file where the editor keeps a note's body. */
    private File bodyFile(String noteId) {
        UserInfo user = client.getOnlineUser();
        // With no online user, null is passed as the user id.
        return new File(FileUtils.getNoteDir(FileUtils.getUserDir(app, user == null ? null : user.getId(), noteId).getAbsolutePath()));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File temp(String text) throws Exception {
        // createTempFile makes a new file on each call, so bodies from separate writes never
        // overwrite each other.
        File file = File.createTempFile("note", ".html");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Saves a note as the editor does (KEditorLayout: body file, then updateNote2 with sync). */
    private void save(String id, String title, String body) throws Exception {
        // Returns once the editor facade reports success. The upload runs later on the service's
        // threads, so callers wait on the server separately.
        File file = bodyFile(id);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        assertTrue(NoteHost.<Boolean>editor(
                cb -> NoteService2.updateNote2(id, title, "summary of " + title, null, null, true, cb)));
    }

    /** Saves a new note and waits until its content is on the server and the upload is recorded here. */
    private String savedAndUploaded(String title, String body) throws Exception {
        String id = UUID.randomUUID().toString();
        save(id, title, body);
        // Waits for the server's content version to rise above 0, which shows that the upload
        // arrived.
        until("note uploaded", () -> onServer(id) != null && onServer(id).contentVersion > 0);
        // A local version above 0 shows that this device recorded the upload.
        until("upload recorded", () -> {
            // until takes a BooleanSupplier, which cannot throw checked exceptions, so an
            // interrupt is rethrown unchecked.
            try {
                return readHere(id).getNoteInfo().getVersion() > 0;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return id;
    }

    /**
     * Downloads through NoteApi directly, as the other device does, into a new temp file mapped to
     * the note id.
     */
    private String otherDeviceBody(String token, String noteId) throws Exception {
        File file = File.createTempFile("body", ".html");
        Map<String, String> paths = new HashMap<>();
        paths.put(noteId, file.getPath());
        NoteApi.getNoteBodies(token, paths);
        return read(file);
    }

    /**
     * Notes are synced before groups, and each call is waited on in turn.
     */
    private void syncHere() throws InterruptedException {
        UserInfo user = client.getOnlineUser();
        NoteHost.<Void>call(r -> client.syncNotes(user.getToken(), user.getId(), true, r));
        NoteHost.<Void>call(r -> client.syncGroups(user.getToken(), user.getId(), true, r));
    }

    /**
     * Waits on the client's answer and returns the note as this device's store holds it.
     */
    private Note readHere(String id) throws InterruptedException {
        return NoteHost.<Note>call(r -> client.readNoteById(id, r));
    }

    private static boolean hasNote(List<Note> notes, String id) {
        for (Note note : notes) {
            if (id.equals(note.getNoteInfo().getId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasGroup(List<NoteGroup> groups, String id) {
        for (NoteGroup group : groups) {
            if (id.equals(group.getId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noteWrittenHereReachesTheOtherDeviceAndItsEditComesBack() throws Exception {
        String id = UUID.randomUUID().toString();
        // As KEditorLayout saves a note with a picture: the thumbnail as an attachment, then the
        // note with the thumbnail's name; then the note is starred.
        File thumbs = FileUtils.getThumbnailsDir(app);
        // The thumbnail is stored as an attachment before the note names it, so the note's
        // thumbnail refers to a file already queued for upload.
        thumbs.mkdirs();
        Files.write(new File(thumbs, "mine.png").toPath(), "my-thumb".getBytes(StandardCharsets.UTF_8));
        NoteService2.updateAttachment2("mine.png", new File(thumbs, "mine.png").getPath(), true);
        File file = bodyFile(id);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<p>written here</p>".getBytes(StandardCharsets.UTF_8));
        assertTrue(NoteHost.<Boolean>editor(
                cb -> NoteService2.updateNote2(id, "first", "summary", null, "mine.png", true, cb)));
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.starNote2(id, 1, cb)));
        // All three must hold: content and property versions above 0, and the thumbnail object
        // stored under the account's prefix.
        until("content, properties and thumbnail uploaded", () -> onServer(id) != null
                && onServer(id).contentVersion > 0 && onServer(id).propertyVersion > 0
                && server.area(StorageHandler.class).getObject(StorageHandler.NOTE_BUCKET, StorageHandler.prefixOf("alice") + "mine.png") != null);

        String other = otherDevice();
        NoteSummaryList.NoteSummary summary = NoteApi.getNoteSummaries(other, Collections.singletonList(id)).data.getItems().get(0);
        assertEquals("first", summary.getTitle());
        assertEquals("mine.png", summary.getThumbnail());
        assertEquals(1, NoteApi.getNoteInfo(other, Collections.singletonList(id)).data.getNoteInfos().get(0).getStar());
        assertEquals("<p>written here</p>", otherDeviceBody(other, id));

        // The other device edits the text and the picture; this device syncs both down.
        File theirThumb = File.createTempFile("their", ".png");
        Files.write(theirThumb.toPath(), "their-thumb".getBytes(StandardCharsets.UTF_8));
        NoteFiles.upload(other, theirThumb, "their.png");
        // The other device writes against the server's current version, so its write is not
        // refused.
        int version = onServer(id).contentVersion;
        assertTrue(NoteApi.setNoteContent(other, id, "second", "s", "their.png", temp("<p>edited there</p>").getPath(), version).isSuccess());
        // The sync runs on the service; the title check below waits until the downloaded edit is
        // in this device's store.
        syncHere();
        until("the edit downloaded", () -> {
            try {
                return "second".equals(readHere(id).getNoteInfo().getTitle());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("<p>edited there</p>", read(bodyFile(id)));
        assertEquals("their.png", readHere(id).getNoteInfo().getThumbnail());
        // The new thumbnail was fetched into this device's thumbnail folder along with the note.
        assertEquals("their-thumb", read(new File(thumbs, "their.png")));
    }

    @Test
    public void groupsSyncBothWaysAndDeletesReachTheOtherSide() throws Exception {
        String work = UUID.randomUUID().toString();
        NoteGroup group = new NoteGroup();
        group.setId(work);
        group.setName("work");
        // The group is created through the client before the note is put in it, so setGroup2 names
        // a group that already exists.
        NoteHost.<NoteGroup>call(r -> client.createOrUpdateGroup(group, r));
        String id = savedAndUploaded("in work", "<p>w</p>");
        NoteService2.setGroup2(id, work);
        until("group and the note's group uploaded", () -> groupOnServer(work) != null
                && work.equals(onServer(id).groupId));

        String other = otherDevice();
        String home = UUID.randomUUID().toString();
        // The other device adds a group named home and deletes work on the server.
        assertTrue(NoteApi.setNoteGroup(other, home, "home", 2).isSuccess());
        assertTrue(NoteApi.deleteNoteGroup(other, work).isSuccess());
        syncHere();
        List<NoteGroup> groups = NoteHost.<List<NoteGroup>>call(r -> client.readGroups(r));
        assertTrue(hasGroup(groups, home));
        // The sync brings the new group down and drops the deleted one here.
        assertFalse(hasGroup(groups, work));

        NoteHost.<Void>call(r -> client.deleteGroup(home, r));
        // Status 0 on the server marks the group deleted once the service has uploaded the local
        // delete.
        until("group delete uploaded", () -> groupOnServer(home).status == 0);
    }

    /** Waits as until does, while the main looper's clock moves on for the screens' delayed posts. */
    private static void waitOnScreen(String what, BooleanSupplier condition) throws InterruptedException {
        // Each poll moves the main looper's clock on 20 ms, so delayed posts, such as the bin's
        // first load at 50 ms, run while the test waits.
        until(what, () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The row of a note in a screen's note list, laid out; -1 if the list lacks it. */
    private static int rowOf(RecyclerView list, String id) {
        // Measuring and laying out at 1080 by 1920 makes the list bind its view holders, so
        // findViewHolderForAdapterPosition can return the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        LoadMoreListAdapter<?> adapter = (LoadMoreListAdapter<?>) list.getAdapter();
        // Only items below getContentItemCount are searched, so every item cast to Note is a
        // content row.
        for (int i = 0; i < adapter.getContentItemCount(); i++) {
            if (id.equals(((Note) adapter.getItem(i)).getInfo().getId())) {
                return i;
            }
        }
        return -1;
    }

    /** The title its row in a screen's note list shows for a note, or null if the list lacks it. */
    private static String titleOf(RecyclerView list, String id) {
        int row = rowOf(list, id);
        // Reads the bound view holder of that row and returns its title text.
        return row < 0 ? null : ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void deletedNoteIsInTheRecycleBinAndIsRestoredOrPurged() throws Exception {
        String id = savedAndUploaded("to bin", "<p>b</p>");
        // deleteNote2 moves the note to the bin, and the server then shows status 0.
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.deleteNote2(id, cb)));
        until("delete uploaded", () -> onServer(id).status == 0);

        // Restored on the recycle bin screen (signed in, so at once): the row leaves the bin, the
        // note is live on the server and the note list shows it.
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        RecyclerView binList = bin.findViewById(R.id.recycler);
        waitOnScreen("the bin lists the note", () -> rowOf(binList, id) >= 0);
        // A long click selects the row, and the restore button then acts on that selection.
        binList.findViewHolderForAdapterPosition(rowOf(binList, id)).itemView.performLongClick();
        bin.findViewById(R.id.recyclebin_restore).performClick();
        waitOnScreen("the note leaves the bin", () -> rowOf(binList, id) < 0);
        assertEquals(1, onServer(id).status);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView notes = main.findViewById(R.id.recycler);
        waitOnScreen("the note list shows the note", () -> rowOf(notes, id) >= 0);

        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.deleteNote2(id, cb)));
        until("delete uploaded", () -> onServer(id).status == 0);
        // shiftDeleteNote2 purges the binned note: the server shows status 2, and the note is gone
        // from this device's deleted list.
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.shiftDeleteNote2(id, cb)));
        assertEquals(2, onServer(id).status);
        assertFalse(hasNote(NoteHost.<List<Note>>call(r -> client.readDeletedNotes(0, 20, r)), id));

        String second = savedAndUploaded("bin all", "<p>c</p>");
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.deleteNote2(second, cb)));
        until("delete uploaded", () -> onServer(second).status == 0);
        // shiftDeleteAllNotes empties the whole bin, which purges the second note as well.
        NoteHost.<Boolean>call(r -> client.shiftDeleteAllNotes(r));
        assertEquals(2, onServer(second).status);
    }

    @Test
    public void noteDeletedBeforeSignInIsRestoredAfterSigningInAtTheBinsPrompt() throws Exception {
        UserInfo alice = client.getOnlineUser();
        // Signs out with false as the last argument, unlike tearDown's true; the note below is
        // then saved and deleted as a guest.
        NoteHost.<Void>call(r -> client.logout(alice.getToken(), alice.getId(), false, r));
        String id = UUID.randomUUID().toString();
        save(id, "kept", "<p>kept</p>");
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.deleteNote2(id, cb)));

        // Restore on the bin screen asks for a sign-in; the CN web sign-in there signs alice in.
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        RecyclerView binList = bin.findViewById(R.id.recycler);
        waitOnScreen("the bin lists the note", () -> rowOf(binList, id) >= 0);
        binList.findViewHolderForAdapterPosition(rowOf(binList, id)).itemView.performLongClick();
        bin.findViewById(R.id.recyclebin_restore).performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        // The prompt's positive button started LoginActivity for a result; its intent is read from
        // the bin's shadow.
        Intent start = shadowOf(bin).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        WebView page = NoteHost.cnLoginPage(login);
        // A code that the server's session handler issues for the account, which the page's JS
        // interface hands on to the sign-in.
        String code = server.area(AccountSessionHandler.class).issueCode("alice");
        // Called on a separate thread, as a WebView's JavaScript bridge would call it; join waits
        // for the call to return.
        Thread js = new Thread(() -> ((WebLoginJsInterface) shadowOf(page).getJavascriptInterface("qing")).loginCallback(code));
        js.start();
        js.join();
        // Once the callback has run, the sign-in finishes the login screen by itself.
        until("the sign-in page closes", login::isFinishing);
        // The login's result is delivered to the bin by hand, because Robolectric does not pass
        // results between activities built separately.
        shadowOf(bin).receiveResult(start, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The recovered-note toast confirms that the restore ran after the sign-in.
        waitOnScreen("restored", () -> app.getString(R.string.msg_note_recovered).equals(ShadowToast.getTextOfLatestToast()));

        // Once the uploads queued before the sign-in are done, the note is live on the server, in
        // the note list and out of the bin.
        NoteDao notes = (NoteDao) DaoManager.getInstance().getDao("NOTE");
        // When findLabel and findDocument both return null for the note, its queued uploads are
        // taken as done.
        until("the queued uploads done", () -> notes.findLabel(alice.getId(), id) == null && notes.findDocument(alice.getId(), id) == null);
        assertEquals(1, onServer(id).status);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler);
        // The title is checked, not just the row, so the listed row carries the restored note's
        // data.
        waitOnScreen("the note list shows the note", () -> "kept".equals(titleOf(list, id)));
        RecycleBinActivity binAgain = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        RecyclerView binAgainList = binAgain.findViewById(R.id.recycler);
        // The bin starts its first load 50 ms after it opens and shows the spinner until it ends.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        SwipeRefreshLayout binAgainSpinner = binAgain.findViewById(R.id.swipe_refresh);
        waitOnScreen("the bin loaded", () -> !binAgainSpinner.isRefreshing());
        // The wait for the spinner to stop means the bin has finished its first load; without it
        // an empty list would pass this check.
        assertEquals(-1, rowOf(binAgainList, id));
    }

    @Test
    public void noteInTheBinOfAVersion1DatabaseStaysDeletedAfterSignIn() throws Exception {
        UserInfo alice = client.getOnlineUser();
        NoteHost.<Void>call(r -> client.logout(alice.getToken(), alice.getId(), false, r));
        // An old install's store (version 1): a live note and one in the recycle bin, with bodies.
        SQLiteDatabase old = NoteStoreTest.createVersion1Database(app, true);
        for (String id : new String[]{"old-live", "old-binned"}) {
            // Each note gets a core row and a body file at its id's folder under the files root.
            // The property rows below differ only in their last column, 0 for the live note and 1
            // for the binned one.
            old.execSQL("INSERT INTO t_note_core VALUES(?, ?, 's', null, 0, 100)", new Object[]{id, id});
            File body = new File(FileUtils.getFilesRoot(app), id + "/note");
            body.getParentFile().mkdirs();
            Files.write(body.toPath(), id.getBytes(StandardCharsets.UTF_8));
        }
        old.execSQL("INSERT INTO t_note_property VALUES('old-live', 0, 0, 0, null, 0, 100, 0)");
        old.execSQL("INSERT INTO t_note_property VALUES('old-binned', 0, 0, 0, null, 0, 100, 1)");
        old.close();
        // The app starts on it (the store is upgraded) and alice signs in.
        NoteStoreTest.openStore();
        // The store was reopened above and upgraded; the service and the editor facade are
        // recreated here so they use the upgraded store.
        NoteHost.newNoteService(app);
        NoteHost.clearStatic(NoteService2.class, "sApi");
        client = NoteServiceClient.getInstance();
        NoteHost.<Void>call(r -> client.login("alice", "secret", "cn", r));
        // The first sync after the sign-in (as the login screen's) sets the uploads going.
        syncHere();
        NoteDao notes = (NoteDao) DaoManager.getInstance().getDao("NOTE");
        // Waits until both notes are on the server and no queued records for them remain under
        // findBookmark, findBookmarkById or findLabel.
        until("the old notes uploaded", () -> onServer("old-live") != null && onServer("old-binned") != null
                && notes.findBookmark(alice.getId(), "old-live") == null && notes.findBookmark(alice.getId(), "old-binned") == null
                && notes.findBookmarkById(alice.getId(), "old-binned") == null && notes.findLabel(alice.getId(), "old-binned") == null);
        // A second sync after the uploads brings this device's store in line with the server
        // before the screens read it.
        syncHere();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler);
        waitOnScreen("the note list shows the live note", () -> "old-live".equals(titleOf(list, "old-live")));
        // The binned note stays out of the note list; the bin below lists it instead.
        assertEquals(-1, rowOf(list, "old-binned"));
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        RecyclerView binList = bin.findViewById(R.id.recycler);
        waitOnScreen("the bin lists the deleted note", () -> "old-binned".equals(titleOf(binList, "old-binned")));
    }

    @Test
    public void noteSavedInTheEditorWithoutTheServerIsListedAtOnce() throws Exception {
        // The server is stopped first, so the listing below cannot depend on any upload.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler);
        main.findViewById(R.id.note_new).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(EditNoteActivity.class, open).setup();
        NoteEditView2 view = ((KEditorLayout) editor.get().findViewById(R.id.note_edit_editor_layout)).getView();
        view.requestFocus();
        // Text goes in through the editor's input connection, as a keyboard would type it; idling
        // lets the editor handle the text.
        view.onCreateInputConnection(new EditorInfo()).commitText("Written offline", 1);
        ShadowLooper.idleMainLooper();
        // Back saves the note and finishes the editor; the editor's result is then delivered to
        // the main screen by hand.
        editor.get().onBackPressed();
        until("the editor saves and closes", editor.get()::isFinishing);
        shadowOf(main).receiveResult(open, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
        long closed = SystemClock.uptimeMillis();
        // getNoteId is the id the editor gave the new note.
        waitOnScreen("the note list shows the note", () -> "Written offline".equals(titleOf(list, view.getNoteId())));
        // Measured on the main looper's clock, which waitOnScreen moves on 20 ms each poll.
        assertTrue(SystemClock.uptimeMillis() - closed < 2000);
    }

    @Test
    public void pictureGoesToStorageAndTheEditorFetchesTheOtherDevicesPicture() throws Exception {
        // Seeds 1 and 2 give fixed, distinct bytes, so each picture can be matched byte for byte.
        byte[] picture = new byte[2048];
        new Random(1).nextBytes(picture);
        File pic = new File(app.getFilesDir(), "pic.jpg");
        Files.write(pic.toPath(), picture);
        // As the editor adds a picture (KEditorLayout: updateAttachment2 with sync).
        NoteService2.updateAttachment2("pic.jpg", pic.getPath(), true);
        // The picture reaches storage under the account's prefix through the service's own upload,
        // not through this test.
        until("picture stored", () -> server.area(StorageHandler.class)
                .getObject(StorageHandler.NOTE_BUCKET, StorageHandler.prefixOf("alice") + "pic.jpg") != null);

        byte[] theirs = new byte[1024];
        new Random(2).nextBytes(theirs);
        File theirFile = File.createTempFile("their", ".jpg");
        Files.write(theirFile.toPath(), theirs);
        // Uploaded by the other device straight to storage, under the name the editor then asks
        // for.
        NoteFiles.upload(otherDevice(), theirFile, "their.jpg");
        // The editor opens a note with that picture: ImageLoader -> syncAttachment2.
        File dest = new File(app.getCacheDir(), "their.jpg");
        // syncAttachment2 fetches the stored picture by name into dest and reports true.
        assertTrue(NoteHost.<Boolean>editor(
                cb -> NoteService2.syncAttachment2(app.getCacheDir().getPath(), "their.jpg", dest.getPath(), cb)));
        assertArrayEquals(theirs, Files.readAllBytes(dest.toPath()));
        // A name with no stored object gives false.
        assertFalse(NoteHost.<Boolean>editor(cb -> NoteService2.syncAttachment2(
                app.getCacheDir().getPath(), "none.jpg", new File(app.getCacheDir(), "none.jpg").getPath(), cb)));
    }

    /** The note's content version in this device's store. */
    private int versionHere(String id) {
        // Rethrows an interrupt unchecked so this can be called inside until's supplier.
        try {
            return readHere(id).getNoteInfo().getVersion();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The note's text as the editor reads it, from the other device's copy of the body. */
    private String otherDeviceText(String id) throws Exception {
        File file = File.createTempFile("body", ".html");
        Map<String, String> paths = new HashMap<>();
        paths.put(id, file.getPath());
        NoteApi.getNoteBodies(otherDevice(), paths);
        return NoteCore.loadText(file.getPath());
    }

    private static String shownText(CustomDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.note_edit_conflict_content_container)).getText().toString();
    }

    /**
     * The start of the conflict: the note is on both sides; the other device changes it, then this device's
     * edit is refused three times (the server copy is newer) and waits on the retry hold, so no
     * upload of it is in flight. The editor opens the note as the list does; its resume check
     * (checkNoteCoreConflict2) raises the conflict dialog, and "view update" shows the server's
     * text in its tabs.
     */
    private CustomDialog conflictInTheEditor(String id) throws Exception {
        // The other device writes against version 1, which raises the server to version 2 before
        // this device saves.
        assertTrue(NoteApi.setNoteContent(otherDevice(), id, "shared", "s", null, temp("shared\ntheirs").getPath(), 1).isSuccess());
        save(id, "shared", "shared\nmine");
        String user = client.getOnlineUser().getId();
        NoteDao notes = (NoteDao) DaoManager.getInstance().getDao("NOTE");
        until("the edit on the retry hold", () -> notes.findBookmark(user, id).getFailCount() >= 3);

        Intent open = new Intent(app, EditNoteActivity.class);
        // Type 2 and the note as JSON are the extras the editor opens an existing note with.
        open.putExtra("type", 2);
        open.putExtra("note", GsonUtils.toJson2(readHere(id)));
        editor = Robolectric.buildActivity(EditNoteActivity.class, open).setup();
        until("the conflict dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && ShadowDialog.getLatestDialog().isShowing());
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        // After this click the dialog stays up and shows the server's text.
        dialog.getPositiveButton().performClick();
        assertTrue(dialog.isShowing());
        // The cloud tab shows the other device's text at first.
        assertEquals("shared\ntheirs", shownText(dialog));
        return dialog;
    }

    @Test
    public void conflictKeepingThisDevicesTextPutsItOnTheServer() throws Exception {
        String id = savedAndUploaded("shared", "shared\none");
        CustomDialog dialog = conflictInTheEditor(id);
        // The local tab shows this device's text, which was never sent; apply then keeps it.
        dialog.findViewById(R.id.note_edit_conflict_tab_local).performClick();
        assertEquals("shared\nmine", shownText(dialog));
        dialog.findViewById(R.id.note_edit_conflict_apply).performClick();
        assertFalse(dialog.isShowing());

        // The choice takes the server's version (applyNoteCoreConflict2, on the service's
        // threads); leaving the editor then saves the kept text, uploaded over that version.
        until("the server's version taken", () -> versionHere(id) == 2);
        editor.get().onBackPressed();
        // The kept text is uploaded against version 2, so the server reaches 3 and both sides read
        // this device's text.
        until("the kept text uploaded", () -> onServer(id).contentVersion == 3);
        assertEquals("shared\nmine", NoteCore.loadText(bodyFile(id).getPath()));
        assertEquals("shared\nmine", otherDeviceText(id));
    }

    @Test
    public void conflictTakingTheServersTextLeavesItOnBothSides() throws Exception {
        String id = savedAndUploaded("shared", "shared\none");
        CustomDialog dialog = conflictInTheEditor(id);
        // The cloud tab is the one chosen at first.
        dialog.findViewById(R.id.note_edit_conflict_apply).performClick();
        assertFalse(dialog.isShowing());

        until("the server's version taken", () -> versionHere(id) == 2);
        editor.get().onBackPressed();
        // With the cloud text applied, leaving the editor leaves the server's text in this
        // device's body file, the same text the other device reads.
        assertEquals("shared\ntheirs", NoteCore.loadText(bodyFile(id).getPath()));
        assertEquals("shared\ntheirs", otherDeviceText(id));
    }

    /**
     * Builds a server theme entry with all 15 filling colours and 5 text colours; one test removes
     * a field to make an entry incomplete.
     */
    private static JsonObject theme(String id, String url, String md5) {
        JsonObject theme = new JsonObject();
        theme.addProperty("id", id);
        theme.addProperty("name", id);
        theme.addProperty("thumbnail", "thumbnail/" + id + ".png");
        theme.addProperty("previews", "p1.png;p2.png;p3.png");
        theme.addProperty("url", url);
        theme.addProperty("md5", md5);
        for (int i = 1; i <= 15; i++) {
            theme.addProperty("fillingcolor" + i, "#3366cc");
        }
        for (int i = 1; i <= 5; i++) {
            theme.addProperty("txtcolor" + i, "#ffffff");
        }
        return theme;
    }

    /**
     * Builds a zip with one entry in memory, used as a theme's downloadable archive.
     */
    private static byte[] zip(String name, String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Downloads a theme as the theme screen does (ThemeDownloadManager); the failure code or 0. */
    private static int download(ThemeInfo theme) throws InterruptedException {
        // Stays null until a callback answers; it then holds 0 for success or the error code from
        // onFail.
        AtomicReference<Integer> result = new AtomicReference<>();
        ThemeDownloadManager.getInstance().addListener(new DownloadListener() {
            @Override
            public void onStart(DownloadItem item) {
            }

            @Override
            public void onSuccess2(DownloadItem item) {
                result.set(0);
            }

            @Override
            public void onProgress(int progress, DownloadItem item) {
            }

            @Override
            public void onFail(int errorCode, DownloadItem item) {
                result.set(errorCode);
            }
        });
        // Starts the download as the theme screen does, then waits for onSuccess2 or onFail to
        // answer.
        ThemeDownloadManager.getInstance().startDownload(new ThemeDownloadTask(theme));
        until("theme download", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void themeGalleryListsCompleteServerThemesAndDownloadChecksMd5AndUnpacks() throws Exception {
        byte[] blueZip = zip("colors.json", "{\"fillingcolor1\":\"#3366cc\"}");
        SkinHandler skins = server.area(SkinHandler.class);
        skins.addTheme(theme("blue", "skins/blue.zip", CloudCrypto.md5Hex(blueZip)), blueZip);
        JsonObject incomplete = theme("half", "skins/half.zip", CloudCrypto.md5Hex(blueZip));
        incomplete.remove("txtcolor5");
        // Without txtcolor5 this entry is incomplete, and the gallery leaves it out, so two of the
        // three themes are listed.
        skins.addTheme(incomplete, blueZip);
        // The listed digest does not match the archive served, so this theme's download must fail.
        skins.addTheme(theme("bad", "skins/bad.zip", "0123456789abcdef0123456789abcdef"), blueZip);

        // The theme gallery loads the server's list (ThemeActivity -> ThemeManager2).
        List<ThemeInfo> themes = NoteHost.<List<ThemeInfo>>editor(cb -> ThemeManager2.getInstance().loadOnlineThemes(cb));
        // Only the two complete entries are listed, with blue first and bad second.
        assertEquals(2, themes.size());
        ThemeInfo blue = themes.get(0);
        assertEquals("blue", blue.getId());

        assertEquals(0, download(blue));
        File themeDir = CacheDirs.getThemeDir(app, "alice", "blue");
        assertEquals("{\"fillingcolor1\":\"#3366cc\"}", read(new File(themeDir, "colors.json")));
        // The archive is unpacked into the theme folder and is not kept there.
        assertFalse(new File(themeDir, "blue.zip").exists());

        // A file whose MD5 is not the listed one is refused and not kept (the disk has room, so
        // the failure is not put down to space).
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // The stat registered just above reports plenty of free space, so this -1 comes from the
        // digest check.
        assertEquals(-1, download(themes.get(1)));
        assertFalse(new File(CacheDirs.getThemeDir(app, "alice", "bad"), "bad.zip").exists());
    }

    @Test
    public void themeDownloadedInTheGalleryIsAppliedAndRecoloursTheScreen() throws Exception {
        byte[] greenZip = zip("colors.json", "{\"txtcolor1\":\"#ffffff\"}");
        server.area(SkinHandler.class).addTheme(theme("green", "skins/green.zip", CloudCrypto.md5Hex(greenZip)), greenZip);
        ThemeActivity gallery = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.recycler);
        ThemeListAdapter themes = (ThemeListAdapter) list.getAdapter();
        ThemeInfo green = new ThemeInfo();
        green.setId("green");
        // A ThemeInfo with only its id set is enough for indexOf2 to find the listed row.
        until("the server's theme listed", () -> themes.indexOf2(green) >= 0);
        ShadowLooper.idleMainLooper();
        TextView title = gallery.findViewById(R.id.title_text);
        int defaultColour = title.getCurrentTextColor();

        // Download it, then use it.
        View row = list.findViewHolderForAdapterPosition(themes.indexOf2(green)).itemView;
        // A theme not yet downloaded shows the limited button; clicking it downloads the theme,
        // after which the use button appears.
        assertEquals(View.VISIBLE, row.findViewById(R.id.limited).getVisibility());
        row.findViewById(R.id.limited).performClick();
        until("the theme downloaded and ready to use", () -> row.findViewById(R.id.use).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.use).performClick();
        until("the screen recoloured", () -> title.getCurrentTextColor() != defaultColour);
        // The theme's text colours are all #ffffff, so the title turns white.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void withoutTheServerNotesStayUsableAndSyncCompletesWhenItIsBack() throws Exception {
        String theirs = UUID.randomUUID().toString();
        // The other device writes this note before the server stops, so this device can download
        // it only after the restart.
        assertTrue(NoteApi.setNoteContent(otherDevice(), theirs, "from there", "s", null, temp("<p>there</p>").getPath(), 0).isSuccess());
        server.stop();
        String id = UUID.randomUUID().toString();
        save(id, "offline", "<p>offline</p>");
        // The note saved while the server is down can still be read from this device's store.
        assertTrue(hasNote(NoteHost.<List<Note>>call(r -> client.readNotes(r)), id));
        UserInfo user = client.getOnlineUser();
        NoteHost.Answer<Void> failed = new NoteHost.Answer<>();
        client.syncNotes(user.getToken(), user.getId(), true, failed);
        // A sync while the server is down fails with 1001.
        assertEquals(1001, failed.await());

        // The network comes back: the service syncs on the connectivity broadcast.
        server.restart();
        // No sync call is made here; the connectivity broadcast is what sets the service's sync
        // going.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        until("the other device's note downloaded", () -> {
            NoteHost.Answer<Note> read = new NoteHost.Answer<>();
            client.readNoteById(theirs, read);
            // Each poll makes a fresh read and waits for its answer.
            read.await();
            return read.data != null && "from there".equals(read.data.getNoteInfo().getTitle());
        });
        // The refused uploads wait five minutes or for the next edit of the note.
        save(id, "offline", "<p>offline</p>");
        until("uploaded when back", () -> onServer(id) != null && onServer(id).contentVersion > 0);
        assertEquals("<p>offline</p>", otherDeviceBody(otherDevice(), id));
    }
}
