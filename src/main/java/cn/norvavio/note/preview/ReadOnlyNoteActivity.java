/*
 * Preview activity variant that launches through the shared PreviewNoteActivity helper and leaves
 * edit mode setup empty. On entering its mode, it hides the drawer's edit actions and shows a
 * read-only toast.
 */
package cn.norvavio.note.preview;

import android.app.Activity;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;

import cn.norvavio.note.model.Note;

public class ReadOnlyNoteActivity extends PreviewNoteActivity {
    public static void launch(Activity activity, Note noteData, int requestCode) {
        PreviewNoteActivity.launchActivity(activity, noteData, requestCode, ReadOnlyNoteActivity.class);
    }

    @Override
    protected void setupEditMode() {}

    @Override
    protected void onModeEntered() {
        drawerActions.hideEditActions();
        ToastUtil.show(R.string.readonly_mode_entered_toast);
    }
}
