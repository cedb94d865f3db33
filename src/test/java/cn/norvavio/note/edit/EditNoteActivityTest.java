package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cn.norvavio.note.R;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.ParagraphProperty;

/**
 * The editor as the note list opens it (EditNoteActivity with the list's intent), driven through
 * its keyboard connection, title bar, bottom bar, format panel and More menu.
 */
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
        return ((KEditorLayout) a.findViewById(R.id.note_edit_editor_layout)).getView();
    }

    private static InputConnection keyboard(NoteEditView2 view) {
        view.requestFocus();
        return view.onCreateInputConnection(new EditorInfo());
    }

    private static void enter(NoteEditView2 view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    private static String text(NoteCore note, int paragraph) {
        return note.getParagraphs().get(paragraph).getText();
    }

    /** Job 1: a new note gets a title and body; back saves them to the note's file. */
    @Test
    public void typedTextIsSavedToTheNoteFile() throws Exception {
        ActivityController<EditNoteActivity> c = openNew();
        NoteEditView2 view = editor(c.get());
        InputConnection ic = keyboard(view);
        ic.commitText("Shopping", 1);
        enter(view);
        ic.commitText("milk and eggs", 1);
        ShadowLooper.idleMainLooper();
        NoteCore note = view.getNote();
        assertEquals(2, note.getParagraphs().size());
        assertEquals("Shopping", text(note, 0));
        assertEquals("milk and eggs", text(note, 1));

        String dir = note.getBaseDir();
        c.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        String saved = new String(Files.readAllBytes(new File(dir, "note").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Shopping") && saved.contains("milk and eggs"));
    }

    /** Job 2: copy, cut, paste and select all from the keyboard's context menu. */
    @Test
    public void copyCutPasteAndSelectAllUseTheClipboard() {
        NoteEditView2 view = editor(openNew().get());
        InputConnection ic = keyboard(view);
        ic.commitText("hello world", 1);
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        ic.setSelection(0, 5);
        ic.performContextMenuAction(android.R.id.copy);
        ShadowLooper.idleMainLooper();
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello world", text(view.getNote(), 0));

        ic.setSelection(5, 11);
        ic.performContextMenuAction(android.R.id.cut);
        ShadowLooper.idleMainLooper();
        assertEquals(" world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello", text(view.getNote(), 0));

        ic.setSelection(0, 0);
        ic.performContextMenuAction(android.R.id.paste);
        ShadowLooper.idleMainLooper();
        assertEquals(" worldhello", text(view.getNote(), 0));

        ic.performContextMenuAction(android.R.id.selectAll);
        ShadowLooper.idleMainLooper();
        assertEquals(0, view.getNote().getSelection().getSelectionEnd().getSpanIndex());
        assertEquals(11, view.getNote().getSelection().getCursor().getSpanIndex());
    }

    /**
     * Job 3: the commands the format panel, the bottom bar and the style menu send set paragraph
     * types and bold; undo reverts the last change. (The panel itself opens only over a shown
     * keyboard.)
     */
    @Test
    public void paragraphFormatsBoldAndUndo() {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        InputConnection ic = keyboard(view);
        ic.commitText("groceries", 1);
        ShadowLooper.idleMainLooper();

        view.getCommandCenter().dispatchCommand("ID_STYLE_NUMBER_LIST");
        assertEquals(ParagraphProperty.ORDERED_LIST, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_TITLE");
        assertEquals(ParagraphProperty.HEADING_1, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_CHECK_LIST");
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());

        ic.setSelection(0, 9);
        view.getCommandCenter().dispatchCommand("ID_BOLD");
        ShadowLooper.idleMainLooper();
        assertTrue(view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());

        view.getCommandCenter().dispatchCommand("ID_RECOVER");
        ShadowLooper.idleMainLooper();
        assertTrue(!view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
    }

    /** Job 6: the More menu's statistics count characters with and without blanks, and words. */
    @Test
    public void statisticsCountTheNote() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("two words", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow more = latestPopup();
        more.getContentView().findViewById(R.id.note_edit_statistic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            TextView words = dialog.findViewById(R.id.note_edit_dialog_item_wotd_tv);
            if (words != null && words.getText().length() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals("9", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).getText().toString());
        assertEquals("8", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).getText().toString());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_wotd_tv)).getText().toString());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
