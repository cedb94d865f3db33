/*
 * Stars a new note from the More popup and checks the star in both the view and the note service,
 * then saves the note by going back and opens it again the way the list does: an EditNoteActivity
 * given type 2 and the note's JSON holding only its id and an empty property. From the reopened
 * editor's More popup the note is moved to the recycle bin after its confirm dialog, and the
 * service's deleted notes must hold exactly that note.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.NoteHost;
import java.util.List;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class EditNoteStarDeleteTest extends EditNoteActivityTest {

    /**
     * Star from the More menu is stored; delete from the More menu of a saved note moves it
     * to the recycle bin and closes the editor.
     */
    @Test
    public void starAndDeleteFromTheMoreMenu() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("to delete", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        // note_edit_stick is the popup entry that sets the star.
        latestPopup().getContentView().findViewById(R.id.note_edit_stick).performClick();
        idleUntil(() -> view.getStarState() == 1);
        assertEquals(1, view.getStarState());
        // The star is checked in the service as well, not only in the view.
        assertEquals(Integer.valueOf(1), NoteHost.<Integer>call(r -> NoteServiceClient.getInstance().readNoteStar(view.getNoteId(), r)));

        // Saved on the way back, and opened again from the list (an edit still unsaved when
        // delete is chosen is saved first, and that save's own autosave may land after the delete).
        String id = view.getNoteId();
        activity.onBackPressed();
        idleUntil(activity::isFinishing); // the editor closes once the service has the save
        // Only the id is filled in; the reopened editor has to find the rest of the note by it.
        Note listed = new Note();
        listed.setInfo(new NoteInfo());
        listed.getInfo().setId(id);
        listed.setProperty(new NoteProperty());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        open.putExtra("type", 2);
        open.putExtra("note", GsonUtils.toJson2(listed));
        EditNoteActivity reopened = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        reopened.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        latestPopup().getContentView().findViewById(R.id.note_edit_recycle).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        // Waiting until the editor closes means the delete has gone through before the bin is
        // read.
        idleUntil(reopened::isFinishing);
        assertTrue(reopened.isFinishing());
        List<Note> bin = NoteHost.call(r -> NoteServiceClient.getInstance().readDeletedNotes(0, 20, r));
        // A single entry shows the bin holds this note alone, with no second copy from the earlier
        // save.
        assertEquals(1, bin.size());
        assertEquals(id, bin.get(0).getInfo().getId());
    }
}
