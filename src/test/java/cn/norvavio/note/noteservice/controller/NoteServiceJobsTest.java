package cn.norvavio.note.noteservice.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's note calls go through NoteServiceClient to the real NoteService, bound in-process as
 * the host does it: the service's own onBind binder is handed to bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteServiceJobsTest {
    private Application app;
    private NoteServiceClient client;

    /** Waits for one client call: the data it delivered, then success or an error code. */
    private static class Result<T> extends NoteServiceClient.ClientCallbackAdapter<T> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile T data;
        volatile int error;

        @Override
        public void onDeliverData(T result) {
            data = result;
        }

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            error = errorCode;
            done.countDown();
        }

        T get() throws InterruptedException {
            assertTrue("no answer from the service", done.await(20, TimeUnit.SECONDS));
            assertEquals(0, error);
            return data;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh client and controller each time, so each test starts unbound.
        for (Class<?> c : new Class<?>[]{NoteServiceClient.class, NoteServiceController.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        NoteService service = Robolectric.setupService(NoteService.class);
        IBinder binder = service.onBind(new Intent(app, NoteService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NoteService.class), binder);
        client = NoteServiceClient.getInstance();
    }

    /**
     * The app (LifeNoteApp) starts the reminder manager once per process; each test here has a new
     * app, so the one of the test before is dropped rather than torn down on a context that is gone.
     */
    @After
    public void dropReminderManager() throws Exception {
        Field f = cn.norvavio.note.remind.RemindManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void bindDirectly() {
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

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
        Result<Void> created = new Result<>();
        client.createNote(Collections.singletonList(newNote(id, "first")), created);
        created.get();

        Result<List<Note>> listed = new Result<>();
        client.readNotes(listed);
        assertNotNull(find(listed.get(), id));

        NoteInfo edit = newNote(id, "edited").getNoteInfo();
        Result<Void> updated = new Result<>();
        client.createOrUpdateNote(edit, false, updated);
        updated.get();
        Result<Note> read = new Result<>();
        client.readNoteById(id, read);
        assertEquals("edited", read.get().getNoteInfo().getTitle());

        Result<Void> starred = new Result<>();
        client.starNote(id, 1, starred);
        starred.get();
        Result<Integer> star = new Result<>();
        client.readNoteStar(id, star);
        assertEquals(1, (int) star.get());

        Result<Void> deleted = new Result<>();
        client.deleteNote(id, deleted);
        deleted.get();
        Result<List<Note>> afterDelete = new Result<>();
        client.readNotes(afterDelete);
        assertNull(find(afterDelete.get(), id));
        Result<List<Note>> bin = new Result<>();
        client.readDeletedNotes(0, 20, bin);
        assertNotNull(find(bin.get(), id));

        Result<List<String>> restored = new Result<>();
        client.restoreNotes(Collections.singletonList(id), restored);
        restored.get();
        Result<List<Note>> afterRestore = new Result<>();
        client.readNotes(afterRestore);
        assertNotNull(find(afterRestore.get(), id));
    }

    @Test
    public void groupLifecycleAndCounts() throws Exception {
        bindDirectly();
        String groupId = UUID.randomUUID().toString();
        NoteGroup group = new NoteGroup();
        group.setId(groupId);
        group.setName("work");
        Result<NoteGroup> created = new Result<>();
        client.createOrUpdateGroup(group, created);
        created.get();

        String noteId = UUID.randomUUID().toString();
        Result<Void> note = new Result<>();
        client.createNote(Collections.singletonList(newNote(noteId, "in group")), note);
        note.get();
        Result<Void> moved = new Result<>();
        client.setNoteGroup(noteId, groupId, moved);
        moved.get();
        Result<Integer> count = new Result<>();
        client.readNoteCountByGroupId(groupId, count);
        assertEquals(1, (int) count.get());

        group.setName("home");
        Result<NoteGroup> renamed = new Result<>();
        client.createOrUpdateGroup(group, renamed);
        renamed.get();
        Result<NoteGroup> read = new Result<>();
        client.readGroupById(groupId, read);
        assertEquals("home", read.get().getName());

        Result<Void> deleted = new Result<>();
        client.deleteGroup(groupId, deleted);
        deleted.get();
        Result<List<NoteGroup>> groups = new Result<>();
        client.readGroups(groups);
        for (NoteGroup g : groups.get()) {
            assertFalse(groupId.equals(g.getId()));
        }
    }

    @Test
    public void missingNoteOrGroupIsAnError() throws Exception {
        bindDirectly();
        Result<Note> note = new Result<>();
        client.readNoteById("no-such-note", note);
        assertTrue(note.done.await(20, TimeUnit.SECONDS));
        assertEquals(-1, note.error);
        assertNull(note.data);

        Result<NoteGroup> group = new Result<>();
        client.readGroupById("no-such-group", group);
        assertTrue(group.done.await(20, TimeUnit.SECONDS));
        assertEquals(-1, group.error);
        assertNull(group.data);
    }

    @Test
    public void signedOutUntilASessionIsStored() throws Exception {
        // Unbound: the answers come from shared storage while the bind is pending.
        assertFalse(client.isSignIn());
        assertNull(client.getOnlineUser());
        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.USER_SESSION,
                "{\"id\":\"u1\",\"token\":\"t1\"}");
        assertTrue(client.isSignIn());
        assertEquals("u1", client.getOnlineUser().getId());

        // Bound: the service answers, and nobody signed in through it. The bind runs on a pool
        // thread and connects when the main looper runs.
        for (int i = 0; i < 200 && client.isSignIn(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(client.isSignIn());
        assertNull(client.getOnlineUser());
    }
}
