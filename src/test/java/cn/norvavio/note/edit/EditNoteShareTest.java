package cn.norvavio.note.edit;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteShareTest extends EditNoteActivityTest {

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
}
