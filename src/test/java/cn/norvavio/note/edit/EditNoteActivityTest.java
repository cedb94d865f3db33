package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.norvavio.note.core.NoteCore;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    private ActivityController<EditNoteActivity> openNew() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        intent.putExtra("type", 1);
        ActivityController<EditNoteActivity> c = Robolectric.buildActivity(EditNoteActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static NoteEditView2 editor(EditNoteActivity a) {
        return ((KEditorLayout) a.findViewById(cn.norvavio.note.R.id.note_edit_editor_layout)).getView();
    }

    private static InputConnection keyboard(NoteEditView2 view) {
        view.requestFocus();
        return view.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void typedTextIsSavedToTheNoteFile() throws Exception {
        ActivityController<EditNoteActivity> c = openNew();
        NoteEditView2 view = editor(c.get());
        InputConnection ic = keyboard(view);
        ic.commitText("Shopping", 1);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ic.commitText("milk and eggs", 1);
        ShadowLooper.idleMainLooper();
        NoteCore note = view.getNote();
        assertEquals(2, note.getParagraphs().size());
        assertEquals("Shopping", note.getParagraphs().get(0).getText());
        assertEquals("milk and eggs", note.getParagraphs().get(1).getText());

        String dir = note.getBaseDir();
        c.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        String saved = new String(Files.readAllBytes(new File(dir, "note").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Shopping") && saved.contains("milk and eggs"));
    }
}
