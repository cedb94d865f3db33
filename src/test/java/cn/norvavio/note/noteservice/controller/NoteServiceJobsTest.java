/*
 * Drives notes, groups, missing-item errors and sign-in state through the client singleton.
 * NoteHost.call turns each callback-taking client call into a blocking one and returns its data.
 * setUp leaves the client unbound. Tests that need the service call bindDirectly before their
 * first client call, while the sign-in test starts unbound and reads shared storage. Ids come from
 * random UUIDs, and results are checked by finding an id in a list rather than by list size.
 */
package cn.norvavio.note.noteservice.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.core.NoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The app's note calls go through NoteServiceClient to the real NoteService, bound in-process as
 * the host does it: the service's own onBind binder is handed to bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteServiceJobsTest {
    private Application app;
    private NoteServiceClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh client and controller each time, so each test starts unbound.
        NoteHost.newNoteService(app);
        client = NoteServiceClient.getInstance();
    }

    /**
     * The app (LifeNoteApp) starts the reminder manager once per process; each test here has a new
     * app, so the one of the test before is dropped rather than torn down on a context that is gone.
     */
    @After
    public void dropReminderManager() throws Exception {
        NoteHost.clearStatic(cn.norvavio.note.remind.RemindManager.class, "instance");
    }

    private void bindDirectly() {
        // Robolectric then calls onServiceConnected inside bindService itself, so the first client
        // call finds the service connected and needs no looper idling.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /**
     * Info and property carry the same id so both parts describe one note, and the body is derived
     * from the title, so "first" gives "body of first".
     */
    private static Note newNote(String id, String title) {
        Note note = new Note();
        NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle(title);
        info.setBody("body of " + title);
        note.setInfo(info);
        NoteProperty property = new NoteProperty();
        property.setNoteId(id);
        note.setProperty(property);
        return note;
    }

    /**
     * Linear scan on the info id. It returns null when the id is absent, which the delete and
     * restore asserts rely on, and it expects a non-null id.
     */
    private static Note find(List<Note> notes, String id) {
        for (Note note : notes) {
            if (id.equals(note.getNoteInfo().getId())) {
                return note;
            }
        }
        return null;
    }

    @Test
    public void noteLifecycle() throws Exception {
        bindDirectly();
        String id = UUID.randomUUID().toString();
        // createNote takes a list, so a one-element list adds exactly this note.
        NoteHost.<Void>call(r -> client.createNote(Collections.singletonList(newNote(id, "first")), r));

        List<Note> listed = NoteHost.call(r -> client.readNotes(r));
        assertNotNull(find(listed, id));

        // The edit reuses the same id, so createOrUpdateNote must change the stored note rather
        // than add a second one, and the title read back proves it.
        NoteInfo edit = newNote(id, "edited").getNoteInfo();
        NoteHost.<Void>call(r -> client.createOrUpdateNote(edit, false, r));
        Note read = NoteHost.call(r -> client.readNoteById(id, r));
        assertEquals("edited", read.getNoteInfo().getTitle());

        NoteHost.<Void>call(r -> client.starNote(id, 1, r));
        Integer star = NoteHost.call(r -> client.readNoteStar(id, r));
        assertEquals(1, (int) star);

        // After deleting, the note must be gone from readNotes yet still listed by
        // readDeletedNotes, so deleting moves it to the bin rather than erasing it.
        NoteHost.<Void>call(r -> client.deleteNote(id, r));
        List<Note> afterDelete = NoteHost.call(r -> client.readNotes(r));
        assertNull(find(afterDelete, id));
        List<Note> bin = NoteHost.call(r -> client.readDeletedNotes(0, 20, r));
        assertNotNull(find(bin, id));

        NoteHost.<List<String>>call(r -> client.restoreNotes(Collections.singletonList(id), r));
        List<Note> afterRestore = NoteHost.call(r -> client.readNotes(r));
        assertNotNull(find(afterRestore, id));
    }

    @Test
    public void groupLifecycleAndCounts() throws Exception {
        bindDirectly();
        String groupId = UUID.randomUUID().toString();
        NoteGroup group = new NoteGroup();
        group.setId(groupId);
        group.setName("work");
        NoteHost.<NoteGroup>call(r -> client.createOrUpdateGroup(group, r));

        String noteId = UUID.randomUUID().toString();
        NoteHost.<Void>call(r -> client.createNote(Collections.singletonList(newNote(noteId, "in group")), r));
        NoteHost.<Void>call(r -> client.setNoteGroup(noteId, groupId, r));
        // The count can only be 1 if setNoteGroup took effect, since the note was created without
        // a group.
        Integer count = NoteHost.call(r -> client.readNoteCountByGroupId(groupId, r));
        assertEquals(1, (int) count);

        group.setName("home");
        // The same group object with the same id is sent again, so this is an update, and reading
        // by id returns the new name.
        NoteHost.<NoteGroup>call(r -> client.createOrUpdateGroup(group, r));
        NoteGroup read = NoteHost.call(r -> client.readGroupById(groupId, r));
        assertEquals("home", read.getName());

        NoteHost.<Void>call(r -> client.deleteGroup(groupId, r));
        List<NoteGroup> groups = NoteHost.call(r -> client.readGroups(r));
        // No remaining group may carry the deleted id. An empty list also passes.
        for (NoteGroup g : groups) {
            assertFalse(groupId.equals(g.getId()));
        }
    }

    @Test
    public void missingNoteOrGroupIsAnError() throws Exception {
        bindDirectly();
        NoteHost.Answer<Note> note = new NoteHost.Answer<>();
        client.readNoteById("no-such-note", note);
        // await gives the result code, so a missing id answers -1 with no data.
        assertEquals(-1, note.await());
        assertNull(note.data);

        NoteHost.Answer<NoteGroup> group = new NoteHost.Answer<>();
        client.readGroupById("no-such-group", group);
        assertEquals(-1, group.await());
        assertNull(group.data);
    }

    @Test
    public void signedOutUntilASessionIsStored() throws Exception {
        // Unbound: the answers come from shared storage while the bind is pending.
        assertFalse(client.isSignIn());
        assertNull(client.getOnlineUser());
        // Storing a session JSON alone flips the unbound client to signed in, and the user id is
        // parsed from the stored value.
        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.USER_SESSION,
                "{\"id\":\"u1\",\"token\":\"t1\"}");
        assertTrue(client.isSignIn());
        assertEquals("u1", client.getOnlineUser().getId());

        // Bound: the service answers, and nobody signed in through it. The bind runs on a pool
        // thread and connects when the main looper runs.
        for (int i = 0; i < 200 && client.isSignIn(); i++) {
            // Up to 200 rounds of 20 ms, about four seconds, let the pool thread bind. Idling the
            // main looper delivers the connection, and the loop stops early once sign-in reads
            // false.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Once bound, the service's own state wins over the stored session.
        assertFalse(client.isSignIn());
        assertNull(client.getOnlineUser());
    }
}
