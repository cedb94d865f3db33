/*
 * Drives the note editor through its InputConnection the way a keyboard's context menu would, and
 * checks that copy, cut, paste and select-all move text between the note's first paragraph and the
 * system clipboard. Each action is followed by idling the main looper, so work the editor posts
 * has run before the assertions read the clipboard or the note.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteClipboardTest extends EditNoteActivityTest {

    /** Copy, cut, paste and select all from the keyboard's context menu. */
    @Test
    public void copyCutPasteAndSelectAllUseTheClipboard() {
        NoteEditView2 view = editor(openNew().get());
        InputConnection ic = keyboard(view);
        ic.commitText("hello world", 1);
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // Selection 0..5 covers "hello" in "hello world"; a copy must leave the note as it was.
        ic.setSelection(0, 5);
        ic.performContextMenuAction(android.R.id.copy);
        ShadowLooper.idleMainLooper();
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello world", text(view.getNote(), 0));

        // Range 5..11 is " world" with its leading space, so after the cut the note reads "hello"
        // and the clip holds " world".
        ic.setSelection(5, 11);
        ic.performContextMenuAction(android.R.id.cut);
        ShadowLooper.idleMainLooper();
        assertEquals(" world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello", text(view.getNote(), 0));

        // A collapsed selection at 0 pastes the clip in front of the text: " world" + "hello"
        // gives " worldhello".
        ic.setSelection(0, 0);
        ic.performContextMenuAction(android.R.id.paste);
        ShadowLooper.idleMainLooper();
        assertEquals(" worldhello", text(view.getNote(), 0));

        ic.performContextMenuAction(android.R.id.selectAll);
        ShadowLooper.idleMainLooper();
        // After select-all the selection end sits at span index 0 and the cursor at 11, the length
        // of " worldhello", so the cursor is the far end of the range.
        assertEquals(0, view.getNote().getSelection().getSelectionEnd().getSpanIndex());
        assertEquals(11, view.getNote().getSelection().getCursor().getSpanIndex());
    }
}
