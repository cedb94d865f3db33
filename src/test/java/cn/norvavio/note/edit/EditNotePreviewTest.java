package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.norvavio.note.R;

public class EditNotePreviewTest extends EditNoteActivityTest {

    /** Job 9: the recycle bin's preview is read-only; its Delete removes the note and closes. */
    @Test
    public void recycleBinPreviewIsReadOnlyAndDeletes() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String id = "deleted-note";
        File dir = cn.norvavio.note.edit.util.FileUtils.getUserDir(app, null, id);
        Files.write(new File(dir, "note").toPath(), "Kept text\n".getBytes(StandardCharsets.UTF_8));
        cn.norvavio.note.model.NoteInfo info = new cn.norvavio.note.model.NoteInfo();
        info.setId(id);
        cn.norvavio.note.model.Note deleted = new cn.norvavio.note.model.Note();
        deleted.setInfo(info);
        deleted.setProperty(new cn.norvavio.note.model.NoteProperty());
        Intent intent = new Intent(app, cn.norvavio.note.preview.PreviewNoteActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("note", cn.norvavio.note.base.util.GsonUtils.toJson2(deleted));
        cn.norvavio.note.preview.PreviewNoteActivity preview =
                Robolectric.buildActivity(cn.norvavio.note.preview.PreviewNoteActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        KEditorLayout layout = preview.findViewById(R.id.note_edit_editor_layout);
        assertEquals("Kept text", layout.getView().getNote().getParagraphs().get(0).getText());
        assertEquals(null, layout.getView().onCreateInputConnection(new EditorInfo()));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.note_preview_title_restore).getVisibility());

        preview.findViewById(R.id.note_preview_title_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((cn.norvavio.note.base.dialog.CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        idleUntil(preview::isFinishing);
        assertTrue(preview.isFinishing());
        assertEquals("action_shift_delete_note", shadowOf(preview).getResultIntent().getStringExtra("key_action"));
    }
}
