/*
 * Walks the picture flow from the bottom bar: the picture button first asks for storage, then
 * opens the picture panel, and a second press closes it. A PNG written to the app's external files
 * folder is handed to the activity as a picker result, and the test checks that a picture
 * paragraph now names a file inside the note's base directory. The photo view controller is then
 * opened on that paragraph and must start PhotoViewActivity.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import cn.norvavio.note.R;
import cn.norvavio.note.core.NoteCore;

public class EditNotePictureTest extends EditNoteActivityTest {

    /** A picked picture is copied into the note and opens in the photo viewer. */
    @Test
    public void pickedPictureIsCopiedIntoTheNoteAndOpensInTheViewer() throws Exception {
        ActivityController<EditNoteActivity> c = openNew();
        NoteEditView2 view = editor(c.get());
        // With the keyboard up (the window resized), the picture button asks for storage; once
        // granted, the picture panel opens in the keyboard's place.
        c.get().findViewById(android.R.id.content).setPadding(0, 0, 0, 300);
        idleUntil(() -> c.get().findViewById(R.id.note_bottom).isShown());
        // The first press only asks for storage; the panel shows once grantAskedPermission has
        // answered, which the idleUntil below waits for.
        c.get().findViewById(R.id.bottom_item_image).performClick();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, grantAskedPermission(c.get())[0]);
        idleUntil(() -> c.get().findViewById(R.id.bottom_picture).isShown());
        // A second press on the same button hides the panel again, as the next assertion checks.
        c.get().findViewById(R.id.bottom_item_image).performClick();
        assertTrue(!c.get().findViewById(R.id.bottom_picture).isShown());
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 1 with RESULT_OK and the file's Uri is the answer the activity takes as the
        // picked picture.
        c.get().onActivityResult(1, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        NoteCore note = view.getNote();
        // The loop keeps the last picture paragraph it finds; -1 means none, which fails the
        // assertion below.
        int index = -1;
        for (int i = 0; i < note.getParagraphs().size(); i++) {
            if (note.getParagraphs().get(i).getContent().getType() == cn.norvavio.note.core.ParagraphContent.PICTURE) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        String path = note.getParagraphs().get(index).getContent().getPicture().getPath();
        // The stored path is resolved against the note's base directory, so the picture file now
        // lives inside the note rather than only where it was picked.
        assertTrue(new File(note.getBaseDir(), path).isFile());

        // The viewer is opened on the paragraph index found above; Robolectric records the start
        // instead of launching it, so the intent is read from the activity's shadow.
        new cn.norvavio.note.edit.ui.pic.photoview.PhotoViewController(view).openPhotoView(index);
        Intent viewer = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(cn.norvavio.note.edit.ui.pic.photoview.PhotoViewActivity.class.getName(),
                viewer.getComponent().getClassName());
    }
}
