/*
 * Types a title and a body line into a new note, presses back, and then checks two things: the
 * file written in the note's directory, and a second editor opened on the same note id. The second
 * editor is started with the intent the list builds, carrying an almost empty Note whose info
 * holds only the id. So the text it shows has to come from what back saved.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.norvavio.note.core.NoteCore;

public class EditNoteTypeAndSaveTest extends EditNoteActivityTest {

    /** A new note gets a title and body; back saves them to the note's file. */
    @Test
    public void typedTextIsSavedToTheNoteFile() throws Exception {
        ActivityController<EditNoteActivity> c = openNew();
        NoteEditView2 view = editor(c.get());
        InputConnection ic = keyboard(view);
        ic.commitText("Shopping", 1);
        // The enter ends the title paragraph, so the body lands in paragraph 1; the size check
        // below relies on this.
        enter(view);
        ic.commitText("milk and eggs", 1);
        ShadowLooper.idleMainLooper();
        NoteCore note = view.getNote();
        assertEquals(2, note.getParagraphs().size());
        assertEquals("Shopping", text(note, 0));
        assertEquals("milk and eggs", text(note, 1));

        // The directory is taken while the editor is still open. The saved text is then read from
        // the file named "note" inside it.
        String dir = note.getBaseDir();
        c.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The file is decoded as UTF-8. The check only asks that both strings appear, whatever
        // else the saved format holds; the message shows the whole file on failure.
        String saved = new String(Files.readAllBytes(new File(dir, "note").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Shopping") && saved.contains("milk and eggs"));

        // Reopened as the list opens a note (type 2 with the note's JSON), the text is there.
        cn.norvavio.note.model.NoteInfo info = new cn.norvavio.note.model.NoteInfo();
        info.setId(view.getNoteId());
        cn.norvavio.note.model.Note listed = new cn.norvavio.note.model.Note();
        listed.setInfo(info);
        listed.setProperty(new cn.norvavio.note.model.NoteProperty());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        open.putExtra("type", 2);
        // The note goes in as JSON from GsonUtils.toJson2 under the "note" extra, beside type 2.
        open.putExtra("note", cn.norvavio.note.base.util.GsonUtils.toJson2(listed));
        EditNoteActivity reopened = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        NoteCore again = editor(reopened).getNote();
        assertEquals("Shopping", text(again, 0));
        assertEquals("milk and eggs", text(again, 1));
    }
}
