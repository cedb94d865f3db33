/*
 * Launches StartActivity with each widget action and checks the intent it hands on. Each check
 * covers the target class, the action or type extra, and the group, reminder or note extras. route
 * drives one launch and returns the first activity it started. The edit case first creates a note
 * through NoteServiceClient and waits for it, because StartActivity looks the note up by id.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.edit.NoteParams;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The list widget's PendingIntents name StartActivity with an action; each reaches its
 * target (the main screen, a new note blank / in a group / with a reminder, an existing note).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartWidgetTest {
    private Application app;

    /**
     * Extras must come as key/value pairs; an odd count makes extras[i + 1] go out of bounds.
     */
    private Intent route(String action, String... extras) throws InterruptedException {
        Intent intent = new Intent(app, StartActivity.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Reads from the application's shadow rather than from an activity's shadow.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                // the note service answers on its own threads
                Thread.sleep(100);
            }
        }
        assertNotNull("nothing started for " + action, next);
        return next;
    }

    @Test
    public void widgetActionsReachTheirTargets() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, false);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, false);

        Intent main = route("start_main");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("start_main", main.getAction());

        // Even with a group value given, this case must carry neither the group extra nor the
        // reminder extra.
        Intent blank = route("start_new_note", "NOTE_GROUP_ID", "HOME_NOTE_GROUP_ID");
        assertEquals(EditNoteActivity.class.getName(), blank.getComponent().getClassName());
        // The type extra separates this case from start_edit_note, which expects 5.
        assertEquals(4, blank.getIntExtra("type", 0));
        assertFalse(blank.hasExtra(NoteParams.newGroupKey) || blank.hasExtra(NoteParams.newRemindKey));
        Intent inGroup = route("start_new_note", "NOTE_GROUP_ID", "g1", "INTENT_NOTE_GROUP_NAME", "Work");
        assertEquals("g1", inGroup.getStringExtra(NoteParams.newGroupKey));
        // The group name is passed on under requestGroupNameKey.
        assertEquals("Work", inGroup.getStringExtra(NoteParams.requestGroupNameKey));
        Intent withReminder = route("start_new_note", "NOTE_GROUP_ID", "CALENDAR_RECENT_NOTE_GROUP_ID");
        // The reminder must lie in the future, measured against the time after routing.
        assertTrue(withReminder.getLongExtra(NoteParams.newRemindKey, 0) > System.currentTimeMillis());

        // an existing note opens in the editor; without an id the main screen opens
        Note note = new Note();
        NoteInfo info = new NoteInfo();
        info.setId("0123456789abcdef0123456789abcdef");
        info.setTitle("From the widget");
        info.setOrderTime(System.currentTimeMillis());
        note.setInfo(info);
        NoteProperty property = new NoteProperty();
        property.setNoteId(info.getId());
        note.setProperty(property);
        // The latch counts down only in onSuccess, so a failed create leaves it at 1 and the
        // assertion below fails.
        CountDownLatch created = new CountDownLatch(1);
        NoteServiceClient.getInstance().createNote(Collections.singletonList(note),
                new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onSuccess() {
                        created.countDown();
                    }
                });
        for (int i = 0; i < 100 && created.getCount() > 0; i++) {
            // Idles the main looper in case the callback is posted there, then waits up to 100 ms
            // of real time; 100 rounds give about ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
            created.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, created.getCount());
        Intent edit = route("start_edit_note", "NOTE_BEAN_ID", info.getId(), "NOTE_GROUP_ID", "g1");
        assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra("type", 0));
        // The note extra is JSON, which is decoded here to check that the stored title arrived.
        assertEquals("From the widget", GsonUtils.fromJson2(edit.getStringExtra("note"), Note.class).getInfo().getTitle());
        // With no NOTE_BEAN_ID, the edit action must fall back to MainActivity.
        Intent noId = route("start_edit_note");
        assertEquals(MainActivity.class.getName(), noId.getComponent().getClassName());
    }
}
