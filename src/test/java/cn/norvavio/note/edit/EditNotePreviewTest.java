/*
 * Runs the recycle-bin preview end to end against a LocalCloudServer: an account is added and
 * signed in, two notes are saved, uploaded and deleted to the bin, and each is opened from
 * RecycleBinActivity's list in PreviewNoteActivity. The first must be read-only and is restored;
 * the second is deleted for good after its confirm dialog. binned prepares a note, open finds and
 * taps its row and builds the preview from the intent the bin started, and back hands the
 * preview's result to the bin, which Robolectric does not deliver by itself. The server is stopped
 * in finally so a failing assertion does not leave it running.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.preview.PreviewNoteActivity;
import cn.norvavio.note.recyclebin.RecycleBinActivity;

import localcloud.AccountHandler;
import localcloud.LocalCloudServer;
import localcloud.NoteHandler;

public class EditNotePreviewTest extends EditNoteActivityTest {

    /**
     * A note opened from the recycle bin is read-only; its Restore brings the note back to
     * the notes and its Delete removes it for good (restoring needs a signed-in user).
     */
    @Test
    public void recycleBinPreviewIsReadOnlyRestoresAndDeletes() throws Exception {
        LocalCloudServer server = LocalCloudServer.start();
        try {
            server.area(AccountHandler.class).addAccount("alice", "secret");
            NoteServiceClient client = NoteServiceClient.getInstance();
            // The login must come before binned, which takes the online user's id to build each
            // note's folder.
            NoteHost.<Void>call(r -> client.login("alice", "secret", "cn", r));
            // The server's own store of this account's notes, read directly to check each note's
            // status and content version.
            NoteHandler.Store cloud = server.area(NoteHandler.class).storeOf(server, "alice");
            String kept = binned(client, cloud, "Kept text");
            String gone = binned(client, cloud, "Gone text");

            RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
            RecyclerView list = bin.findViewById(R.id.recycler);
            PreviewNoteActivity preview = open(bin, list, kept);
            KEditorLayout layout = preview.findViewById(R.id.note_edit_editor_layout);
            assertEquals("Kept text", layout.getView().getNote().getParagraphs().get(0).getText());
            // A null input connection means no keyboard can edit the previewed note.
            assertEquals(null, layout.getView().onCreateInputConnection(new EditorInfo()));
            assertEquals(View.VISIBLE, preview.findViewById(R.id.note_preview_title_restore).getVisibility());

            preview.findViewById(R.id.note_preview_title_restore).performClick();
            // Restore finishes the preview; its result carries key_action, and only after back
            // passes it to the bin does the list drop the row.
            idleUntil(preview::isFinishing);
            assertEquals("action_restore_note", back(bin, preview).getStringExtra("key_action"));
            idleUntil(() -> list.getAdapter().getItemCount() == 1);
            assertEquals(1, list.getAdapter().getItemCount());
            assertTrue(has(NoteHost.<List<Note>>call(client::readNotes), kept));
            // Server status goes from 0, set by the delete in binned, to 1 after the restore.
            assertEquals(1, cloud.notes.get(kept).status); // live again on the server

            preview = open(bin, list, gone);
            preview.findViewById(R.id.note_preview_title_delete).performClick();
            ShadowLooper.idleMainLooper();
            ((cn.norvavio.note.base.dialog.CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
            idleUntil(preview::isFinishing);
            assertEquals("action_shift_delete_note", back(bin, preview).getStringExtra("key_action"));
            idleUntil(() -> list.getAdapter().getItemCount() == 0);
            assertEquals(0, list.getAdapter().getItemCount());
            // A note deleted for good is gone from the client's deleted notes as well as from the
            // bin's list.
            assertFalse(has(NoteHost.<List<Note>>call(r -> client.readDeletedNotes(0, 20, r)), gone));
        } finally {
            server.stop();
        }
    }

    /** A note saved as the editor saves it, uploaded, then deleted to the recycle bin. */
    private static String binned(NoteServiceClient client, NoteHandler.Store cloud, String text) throws Exception {
        // A fresh id and its folder under the signed-in user; the body is written as one line
        // ending in a newline before the service is told to update the note.
        String id = cn.norvavio.note.edit.util.FileUtils.generateUniqueId();
        File dir = cn.norvavio.note.edit.util.FileUtils.getUserDir(RuntimeEnvironment.getApplication(), client.getOnlineUser().getId(), id);
        Files.write(new File(dir, "note").toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.updateNote2(id, text, text, null, null, true, cb)));
        // Uploaded, and the upload's answer taken in (the note carries the server's version).
        idleUntil(() -> cloud.notes.get(id) != null && cloud.notes.get(id).contentVersion > 0);
        // Polls up to 100 times, 100 ms apart (about 10 s), with real sleeps rather than looper
        // idling, until the client's copy of the note has a nonzero version.
        Note here = null;
        for (int i = 0; i < 100 && (here == null || here.getInfo().getVersion() == 0); i++) {
            Thread.sleep(100);
            here = NoteHost.<Note>call(r -> client.readNoteById(id, r));
        }
        // Equal versions show the client has taken in the server's reply, so the delete that
        // follows acts on the uploaded note.
        assertEquals(cloud.notes.get(id).contentVersion, here.getInfo().getVersion());
        assertTrue(NoteHost.<Boolean>editor(cb -> NoteService2.deleteNote2(id, cb)));
        // Status 0 on the server is the binned state the preview steps rely on.
        idleUntil(() -> cloud.notes.get(id).status == 0);
        assertEquals(0, cloud.notes.get(id).status); // in the recycle bin
        return id;
    }

    /** Taps the recycle bin's row of the note and opens the preview it starts. */
    private static PreviewNoteActivity open(RecycleBinActivity bin, RecyclerView list, String id) throws Exception {
        // A one-element array lets the lambda hand the found row out, since locals a lambda
        // captures must be effectively final.
        View[] row = new View[1];
        idleUntil(() -> {
            // Each try lets 50 ms of main-looper time pass so the list's data can arrive, then
            // measures and lays out the list at 600x1200 so view holders exist for the visible
            // rows.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 1200);
            // Rows are matched by note id rather than by position, so the result does not depend
            // on the order the two binned notes are listed in.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                Object item = ((cn.norvavio.note.base.recyclerview.LoadMoreListAdapter<?>) list.getAdapter()).getItem(i);
                if (holder != null && item instanceof Note && id.equals(((Note) item).getInfo().getId())) {
                    row[0] = holder.itemView;
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        // The bin starts the preview for a result; building the preview from that intent makes it
        // open the same note, and back later uses the same intent to deliver the result.
        Intent intent = shadowOf(bin).getNextStartedActivityForResult().intent;
        PreviewNoteActivity preview = Robolectric.buildActivity(PreviewNoteActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return preview;
    }

    /** Hands the finished preview's result back to the recycle bin, as Android does. */
    private static Intent back(RecycleBinActivity bin, PreviewNoteActivity preview) {
        // receiveResult matches the pending request by its intent, so the preview's own intent,
        // the one the bin started, is passed in.
        Intent result = shadowOf(preview).getResultIntent();
        shadowOf(bin).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), result);
        return result;
    }

    /**
     * True when any note in the list has this id; false for an empty list.
     */
    private static boolean has(List<Note> notes, String id) {
        for (Note note : notes) {
            if (id.equals(note.getInfo().getId())) {
                return true;
            }
        }
        return false;
    }
}
