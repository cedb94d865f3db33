/*
 * Covers a launch with consent already stored. StartActivity must hand over to MainActivity
 * without a consent screen. In a Chinese locale it must also import preset notes, with the
 * PRESET_NOTE flag recording that they are done. The test launches twice and compares the note
 * count before and after the second launch, to show that the flag prevents a second import.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * A later start (consent stored): no consent screen, straight on to MainActivity; in a
 * Chinese locale the preset notes are created before that, once, and are read back through
 * NoteServiceClient.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartLaterTest {
    /**
     * Set at the start of the test, before startAndExpectMain uses it to build intents.
     */
    private Application app;

    /** Starts the launcher activity and runs the main looper until it has handed on. */
    private void startAndExpectMain() throws InterruptedException {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, NoteHost.launcherIntent(app)).setup().get();
        // A null here means the consent layout was not inflated.
        assertNull("no consent screen", activity.findViewById(R.id.start_using));
        Intent next = null;
        // Up to 100 rounds of 500 ms of looper time plus 100 ms of real sleep. The sleep lets work
        // on other threads reach the main looper before the next check.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull("nothing started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The zh-rCN qualifier runs the app in a Chinese locale, which is the case in which presets
     * are imported.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void laterStartGoesOnAndPresetNotesAreCreatedOnce() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, false);
        // Both flags set to false are what make this a later start.
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, false);

        startAndExpectMain();
        // the import runs on its own thread; the start goes on after 500 ms even if it is not done
        for (int i = 0; i < 100 && PersistentsMgr.getSharedStorage().getInt(PersistentPublicKeys.PRESET_NOTE, 0) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Exactly 1 confirms the flag was written once with the expected value.
        assertEquals(1, PersistentsMgr.getSharedStorage().getInt(PersistentPublicKeys.PRESET_NOTE, 0));
        // Looks up a preset note by a fixed id through the note service client; a non-null result
        // means the import stored it.
        Note welcome = NoteHost.call(cb -> NoteServiceClient.getInstance().readNoteById("5e1c0a7d3b2f4c6e8a9d0b1c2d3e4f50", cb));
        assertNotNull("preset note readable", welcome);
        assertEquals("欢迎使用便签", welcome.getInfo().getTitle());
        Note tips = NoteHost.call(cb -> NoteServiceClient.getInstance().readNoteById("5e1c0a7d3b2f4c6e8a9d0b1c2d3e4f51", cb));
        // A positive remind time shows that the reminder field survived the import.
        assertTrue("the reminder note has its reminder", tips.getProperty().getRemindTime() > 0);

        List<Note> before = NoteHost.call(cb -> NoteServiceClient.getInstance().readAllNotes(cb));
        startAndExpectMain();
        List<Note> after = NoteHost.call(cb -> NoteServiceClient.getInstance().readAllNotes(cb));
        // Equal counts across the second launch show that the stored PRESET_NOTE flag stopped a
        // repeat import.
        assertEquals("not imported twice", before.size(), after.size());
    }
}
