package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteReminderTest extends EditNoteActivityTest {

    /** Job 8: a reminder set from the title bar's reminder button is kept for the note. */
    @Test
    public void reminderFromTheTitleBar() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("call back", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_remind).performClick();
        // The dialog opens once the note's stored reminder has come back from the note service.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof cn.norvavio.note.base.remind.RemindDialog);
        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind instanceof cn.norvavio.note.base.remind.RemindDialog);
        long chosen = ((cn.norvavio.note.base.remind.RemindDialog) remind).getSelectedTime();
        remind.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != remind && confirm.isShowing()) {
            confirm.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(chosen, view.getRemindTime());
    }
}
