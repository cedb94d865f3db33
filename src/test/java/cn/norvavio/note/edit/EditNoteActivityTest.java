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

        // Reopened as the list opens a note (type 2 with the note's JSON), the text is there.
        cn.norvavio.note.model.NoteInfo info = new cn.norvavio.note.model.NoteInfo();
        info.setId(view.getNoteId());
        cn.norvavio.note.model.Note listed = new cn.norvavio.note.model.Note();
        listed.setInfo(info);
        listed.setProperty(new cn.norvavio.note.model.NoteProperty());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        open.putExtra("type", 2);
        open.putExtra("note", cn.norvavio.note.base.util.GsonUtils.toJson2(listed));
        EditNoteActivity reopened = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        NoteCore again = editor(reopened).getNote();
        assertEquals("Shopping", text(again, 0));
        assertEquals("milk and eggs", text(again, 1));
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

    /** Job 4: a picked picture is copied into the note and opens in the photo viewer. */
    @Test
    public void pickedPictureIsCopiedIntoTheNoteAndOpensInTheViewer() throws Exception {
        ActivityController<EditNoteActivity> c = openNew();
        NoteEditView2 view = editor(c.get());
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        c.get().onActivityResult(1, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        NoteCore note = view.getNote();
        int index = -1;
        for (int i = 0; i < note.getParagraphs().size(); i++) {
            if (note.getParagraphs().get(i).getContent().getType() == cn.norvavio.note.core.ParagraphContent.PICTURE) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        String path = note.getParagraphs().get(index).getContent().getPicture().getPath();
        assertTrue(new File(note.getBaseDir(), path).isFile());

        new cn.norvavio.note.edit.ui.pic.photoview.PhotoViewController(view).openPhotoView(index);
        Intent viewer = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(cn.norvavio.note.edit.ui.pic.photoview.PhotoViewActivity.class.getName(),
                viewer.getComponent().getClassName());
    }

    /** Job 5: the record button records into the note's audio folder and adds an audio paragraph. */
    @Test
    public void recordingAddsAnAudioParagraph() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        // The bottom bar as the editor binds it when the keyboard opens.
        cn.norvavio.note.edit.ui.tool.BottomToolBar bar = activity.findViewById(R.id.note_bottom);
        bar.init(view, view.getCommandCenter());
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cn.norvavio.note.base.cache.VoiceRecorder.getInstance().isRecording());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!cn.norvavio.note.base.cache.VoiceRecorder.getInstance().isRecording());
        NoteCore note = view.getNote();
        boolean audio = false;
        for (int i = 0; i < note.getParagraphs().size(); i++) {
            audio |= note.getParagraphs().get(i).getContent().getType() == cn.norvavio.note.core.ParagraphContent.BLOCK;
        }
        assertTrue(audio);
    }

    /** Job 8: star from the More menu; delete from the More menu closes the editor. */
    @Test
    public void starAndDeleteFromTheMoreMenu() {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("to delete", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        latestPopup().getContentView().findViewById(R.id.note_edit_stick).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, view.getStarState());

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        latestPopup().getContentView().findViewById(R.id.note_edit_recycle).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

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
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        assertEquals("action_shift_delete_note", shadowOf(preview).getResultIntent().getStringExtra("key_action"));
    }

    /** Job 7: share renders the note to one image and sends it with ACTION_SEND; save keeps it. */
    @Test
    public void shareRendersTheNoteToAnImageAndSendsIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "org.example.chat";
        target.activityInfo.name = "org.example.chat.Send";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.chat";
        target.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), target);

        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("A note to share", 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.note_edit_title_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(cn.norvavio.note.edit.share.NoteShareActivity.class.getName(), share.getComponent().getClassName());

        cn.norvavio.note.edit.share.NoteShareActivity sharing =
                Robolectric.buildActivity(cn.norvavio.note.edit.share.NoteShareActivity.class, share).setup().get();
        ShadowLooper.idleMainLooper();
        sharing.findViewById(R.id.note_edit_share_share).performClick();
        Dialog dialog = null;
        for (int i = 0; i < 200 && !(dialog instanceof cn.norvavio.note.edit.share.ShareDialog); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof cn.norvavio.note.edit.share.ShareDialog);
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.share_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 400);
        View chat = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if ("Chat".contentEquals(((TextView) item.findViewById(R.id.name)).getText())) {
                chat = item;
            }
        }
        assertNotNull(chat);
        chat.performClick();
        Intent sent = shadowOf(sharing).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Job 8: a reminder set from the title bar's reminder button is kept for the note. */
    @Test
    public void reminderFromTheTitleBar() {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("call back", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_remind).performClick();
        ShadowLooper.idleMainLooper();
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

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
