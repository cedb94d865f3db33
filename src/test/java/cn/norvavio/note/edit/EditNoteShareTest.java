/*
 * Registers an image ACTION_SEND target with the package manager, shares a note from the editor's
 * title bar and runs the NoteShareActivity it starts. The drawn screen must show the page's grey
 * shadow, the target is chosen in ShareDialog and the sent intent must carry a stream; then "save
 * image" is chosen, storage granted and the saved file checked by name and header. chooseTarget
 * waits for a new ShareDialog, lays out its list and clicks the row whose name matches. Native
 * graphics mode makes drawing and compression produce real pixels and bytes.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.norvavio.note.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNoteShareTest extends EditNoteActivityTest {

    /** Share renders the note to one image and sends it with ACTION_SEND; "save image" writes it to the gallery. */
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
        // Only with this resolve info can the share dialog list a target labelled "Chat" for image
        // sends.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), target);

        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("A note to share", 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.note_edit_title_share).performClick();
        // The title bar's share button starts NoteShareActivity, which Robolectric records rather
        // than runs, so the test builds the activity from that intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(cn.norvavio.note.edit.share.NoteShareActivity.class.getName(), share.getComponent().getClassName());

        cn.norvavio.note.edit.share.NoteShareActivity sharing =
                Robolectric.buildActivity(cn.norvavio.note.edit.share.NoteShareActivity.class, share).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen draws the note's page framed by its nine-patch shadow (left of the page's middle).
        View screen = sharing.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(frame));
        boolean shadow = false;
        // Scans the left quarter of the middle row; the low byte of a pixel is its blue channel,
        // and any value below 0xE0 marks grey against the white screen.
        for (int x = 0; x < frame.getWidth() / 4; x++) {
            shadow |= (frame.getPixel(x, frame.getHeight() / 2) & 0xFF) < 0xE0; // grey on the white screen
        }
        assertTrue(shadow);
        chooseTarget(sharing, "Chat");
        Intent sent = shadowOf(sharing).getNextStartedActivity();
        // The send may arrive wrapped in a chooser; the inner intent is unwrapped so both forms
        // pass.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // "Save image" asks for the storage permission first; once granted, the image is saved.
        chooseTarget(sharing, app.getString(R.string.note_share_to_local));
        grantAskedPermission(sharing);
        String done = app.getString(R.string.note_pic_save_secuess);
        // Waits in real time, up to 1000 x 20 ms (about 20 s), idling the looper on each pass so
        // the success toast can show.
        for (int i = 0; i < 1000 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // Exactly one file means the save wrote a single copy into the image directory.
        File[] saved = new File(cn.norvavio.note.edit.ui.pic.photoview.PhotoFileUtil.getImageDir()).listFiles();
        assertEquals(1, saved.length);
        // The copy is whole (named by its content's MD5) and is the rendered JPEG.
        assertEquals(cn.norvavio.note.base.util.Md5Utils2.fileMd5(saved[0]) + ".jpg", saved[0].getName());
        byte[] image = java.nio.file.Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, java.util.Arrays.copyOf(image, 2));
    }

    /** Renders the note (share button) and taps the target with this label in the share dialog. */
    private static void chooseTarget(cn.norvavio.note.edit.share.NoteShareActivity sharing, String label)
            throws InterruptedException {
        // The dialog shown before the click is kept so an older ShareDialog is not mistaken for
        // the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        sharing.findViewById(R.id.note_edit_share_share).performClick();
        Dialog dialog = before;
        // Waits up to 1000 x 20 ms for the note to render and a new ShareDialog to show.
        for (int i = 0; i < 1000 && (dialog == before || !(dialog instanceof cn.norvavio.note.edit.share.ShareDialog)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof cn.norvavio.note.edit.share.ShareDialog);
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.share_recycler);
        // Layout at 600x400 creates the child rows; only those rows are searched, so the target
        // must fit in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 400);
        View target = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // getText returns a CharSequence, hence contentEquals; if two rows match, the last one
            // wins.
            if (label.contentEquals(((TextView) item.findViewById(R.id.name)).getText())) {
                target = item;
            }
        }
        assertNotNull(target);
        target.performClick();
    }
}
