/*
 * Drives two simulated devices, each a separate sign-in as the same user, against a local cloud
 * server started before and stopped after every test. Calls go through NoteServiceApi with
 * callbacks, wrapped by NoteHost.api, which returns the callback's result. Calls also go directly
 * through NoteApi and NoteFiles, whose responses carry a success flag, a code and data. Tests
 * write note bodies and files into a temporary folder, upload them from one token, then compare
 * texts, versions and statuses as read back through another token.
 */
package cn.norvavio.note.noteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.note.api.ApiResponse;
import app.note.api.NoteApi;
import app.note.api.model.NoteBodyList;
import app.note.api.model.NoteList;

import cn.norvavio.note.NoteHost;
import cn.norvavio.sdk.account.session.Session;
import cn.norvavio.util.http.ResponseFailException;

import localcloud.LocalCloudServer;

import note.storage.NoteFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sync with the local cloud of stubs/ through the service's cloud calls (NoteServiceApi, NoteApi,
 * NoteFiles), as the note service makes them: two devices signed in as the same user. The jobs
 * themselves run through the app in controller/CloudSyncJobsTest; these are the other branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSyncTest {
    /**
     * JUnit removes this folder after each test; bodies, thumbnails and downloads are written
     * under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalCloudServer server;

    @Before
    public void startCloud() throws Exception {
        // A new server for each test; stopCloud stops it after each one.
        server = NoteHost.startCloud();
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    /** Signs in as a device does and returns the session token. */
    private String signIn() throws Exception {
        // Every call uses the same credentials, so two calls stand for two devices of one user.
        Session session = NoteHost.api(cb -> NoteServiceApi.login("alice", "secret", cb));
        assertEquals("alice", session.getUserId());
        return session.getWpsSid();
    }

    /**
     * Writes UTF-8 text under the temporary root and creates parent folders for names such as
     * a/thumb.png.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Linear search of a version list by note id; it returns null when the note is absent, and the
     * getter calls the tests make on the result then fail.
     */
    private static NoteList.NoteItem item(NoteList list, String noteId) {
        for (NoteList.NoteItem item : list.getNotes()) {
            if (item.getNoteId().equals(noteId)) {
                return item;
            }
        }
        return null;
    }

    /** The body text of a note as a device downloads it into its own folder. */
    private String downloadBody(String token, String noteId, String device) throws Exception {
        // getNoteBody is given a target path for the note id, and the text is read from the temp
        // file path of the first item it returns.
        Map<String, String> paths = new HashMap<>();
        paths.put(noteId, new File(tmp.newFolder(), noteId + ".html").getPath());
        NoteBodyList bodies = NoteHost.api(cb -> NoteServiceApi.getNoteBody(token, paths, cb));
        return read(bodies.getItems().get(0).getTempFilePath());
    }

    @Test
    public void noteWrittenOnOneDeviceIsReadAndEditedOnTheOther() throws Exception {
        String deviceA = signIn();
        String deviceB = signIn();
        StringBuilder longText = new StringBuilder();
        // Each appended line is 16 characters, so 768 appends reach exactly 12 * 1024 = 12288
        // characters.
        while (longText.length() < 12 * 1024) {
            longText.append("Long note line. ");
        }
        File thumb = file("a/thumb.png", "png-bytes");
        // The thumbnail is uploaded under the key thumb.png before the content refers to it; the
        // trailing 0 is the version this first write starts from.
        NoteFiles.upload(deviceA, thumb, "thumb.png");
        ApiResponse<?> content = NoteApi.setNoteContent(deviceA, "n1", "Title", "Summary", "thumb.png",
                file("a/n1.html", longText.toString()).getPath(), 0);
        assertTrue(content.isSuccess());
        // Property write for n1; device B later reads star 1 back from it.
        assertTrue(NoteApi.setNoteInfo(deviceA, "n1", 1, 0, 0, 0, null).isSuccess());

        // With 0 as the since-time, B's list includes n1, with content and property versions both
        // at 1 after one write each.
        NoteList listB = NoteHost.api(cb -> NoteServiceApi.getNoteVersion(deviceB, 0, cb));
        assertEquals(1, item(listB, "n1").getContentVersion());
        assertEquals(1, item(listB, "n1").getPropertyVersion());
        assertEquals("Title", NoteApi.getNoteSummaries(deviceB, Collections.singletonList("n1")).data.getItems().get(0).getTitle());
        assertEquals(1, NoteApi.getNoteInfo(deviceB, Collections.singletonList("n1")).data.getNoteInfos().get(0).getStar());
        // The long body went to storage; device B gets it back with its text.
        assertEquals(longText.toString(), downloadBody(deviceB, "n1", "b"));
        File thumbB = new File(tmp.newFolder(), "thumb.png");
        NoteFiles.download(deviceB, "n1", "thumb.png", thumbB);
        assertEquals("png-bytes", read(thumbB.getPath()));
        // A date-style key is mapped by the server first; a session it does not know is refused.
        assertThrows(ResponseFailException.class,
                () -> NoteFiles.download("signed-out", "n1", "2020/01/02/thumb.png", new File(tmp.getRoot(), "x.png")));

        // An edit on device B reaches device A as a newer version.
        assertTrue(NoteApi.setNoteContent(deviceB, "n1", "Title", "Edited", "thumb.png",
                file("b/n1.html", "edited on B").getPath(), 1).isSuccess());
        // Listing from B's earlier server time still returns n1, now at content version 2 after
        // B's edit.
        NoteList listA = NoteHost.api(cb -> NoteServiceApi.getNoteVersion(deviceA, listB.getServerTime(), cb));
        assertEquals(2, item(listA, "n1").getContentVersion());
        assertEquals("edited on B", downloadBody(deviceA, "n1", "a"));
    }

    @Test
    public void deletedNoteGoesToRecycleBinAndIsRestoredOrPurged() throws Exception {
        String token = signIn();
        // Each of three notes is written and then deleted, which puts all three in the recycle
        // bin.
        for (String id : Arrays.asList("n1", "n2", "n3")) {
            NoteApi.setNoteContent(token, id, "T", "S", null, file(id + ".html", id).getPath(), 0);
            assertTrue(NoteApi.deleteNote(token, id).isSuccess());
        }
        // A start of 0 returns all three deleted notes, and a start of 1 returns two of them.
        assertEquals(3, NoteApi.getInvalidNotes(token, "alice", 0, 20).data.getNotes().size());
        assertEquals(2, NoteApi.getInvalidNotes(token, "alice", 1, 20).data.getNotes().size());
        // Status 0 marks a note in the bin; updateUserNotes brings n1 back to status 1 with its
        // body intact.
        assertEquals(0, item(NoteApi.getNoteVersion(token, 0).data, "n1").getStatus());

        assertTrue(NoteApi.updateUserNotes(token, "alice", Collections.singletonList("n1")).isSuccess());
        assertEquals(1, item(NoteApi.getNoteVersion(token, 0).data, "n1").getStatus());
        assertEquals("n1", downloadBody(token, "n1", "a"));

        // Cleaning with n2 sets only n2 to status 2, and n3 stays at 0.
        assertTrue(NoteApi.cleanRecycleBin(token, "alice", Collections.singletonList("n2")).isSuccess());
        assertEquals(2, item(NoteApi.getNoteVersion(token, 0).data, "n2").getStatus());
        assertEquals(0, item(NoteApi.getNoteVersion(token, 0).data, "n3").getStatus());
        // The id -1 moves every note still in the bin, here n3, to status 2 and leaves the invalid
        // list empty.
        assertTrue(NoteApi.cleanRecycleBin(token, "alice", Collections.singletonList("-1")).isSuccess());
        assertEquals(2, item(NoteApi.getNoteVersion(token, 0).data, "n3").getStatus());
        assertEquals(0, NoteApi.getInvalidNotes(token, "alice", 0, 20).data.getNotes().size());
        // Deleting an id the server never stored returns code -1002 instead of success.
        assertEquals(-1002, NoteApi.deleteNote(token, "gone").code);
    }

    @Test
    public void olderLocalVersionIsRefusedUntilOneTextIsAgreed() throws Exception {
        String deviceA = signIn();
        String deviceB = signIn();
        // A writes from version 0, and B then writes at version 1; getContentVersion below reports
        // 2 after the two writes.
        NoteApi.setNoteContent(deviceA, "n1", "T", "S", null, file("a.html", "first").getPath(), 0);
        NoteApi.setNoteContent(deviceB, "n1", "T", "S", null, file("b.html", "from B").getPath(), 1);

        // Device A still holds version 1: the server copy is newer, nothing is overwritten.
        ApiResponse<?> refused = NoteApi.setNoteContent(deviceA, "n1", "T", "S", null, file("a2.html", "from A").getPath(), 1);
        // A's write still names version 1 while the server holds 2, so it is refused with -1003
        // and B's text is kept.
        assertEquals(-1003, refused.code);
        assertEquals("from B", downloadBody(deviceB, "n1", "b"));

        // Keeping its own text, device A writes over the version it was shown; B then reads it.
        assertEquals(2, NoteApi.getContentVersion(deviceA, "n1").data.getVersion());
        // Writing at the version 2 that A was shown succeeds, and both devices then read A's text.
        assertTrue(NoteApi.setNoteContent(deviceA, "n1", "T", "S", null, file("a3.html", "from A").getPath(), 2).isSuccess());
        assertEquals("from A", downloadBody(deviceB, "n1", "b"));
        assertEquals("from A", downloadBody(deviceA, "n1", "a"));
        // An id never written returns the same code -1002.
        assertEquals(-1002, NoteApi.getContentVersion(deviceA, "new").code);
    }
}
