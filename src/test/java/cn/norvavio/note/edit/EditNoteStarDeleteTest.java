package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class EditNoteStarDeleteTest extends EditNoteActivityTest {

    /** Job 8: star from the More menu is stored; delete from the More menu closes the editor. */
    @Test
    public void starAndDeleteFromTheMoreMenu() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("to delete", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        latestPopup().getContentView().findViewById(R.id.note_edit_stick).performClick();
        idleUntil(() -> view.getStarState() == 1);
        assertEquals(1, view.getStarState());
        assertEquals(Integer.valueOf(1), NoteHost.<Integer>call(r -> NoteServiceClient.getInstance().readNoteStar(view.getNoteId(), r)));
        Thread.sleep(200); // the editor takes commands within 200 ms of the last as a repeat

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        latestPopup().getContentView().findViewById(R.id.note_edit_recycle).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
