/*
 * Checks the feedback screen's submit. A blank text shows a toast, starts nothing and keeps the
 * screen open. A text with a contact starts a service whose intent carries the body, the contact
 * and the type "note", and then the screen finishes.
 */
package cn.norvavio.note.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void writtenTextWithContactIsHandedOnAndAnEmptyTextIsRefused() {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(R.id.feedback_content);
        EditText contact = activity.findViewById(R.id.feedback_contact);
        // the app's start has started the note service
        shadowOf(app).clearStartedServices();

        // Three spaces count as empty, so blank text is refused just as no text would be.
        content.setText("   ");
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals(app.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        // Started services were cleared before this, so null here means the refused submit started
        // none.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        content.setText("The list does not scroll");
        contact.setText("me@example.com");
        activity.findViewById(R.id.feedback_submit).performClick();
        // A successful submit is carried by a started service intent; its extras hold the form
        // fields.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("The list does not scroll", sent.getStringExtra("FeedbackBody"));
        assertEquals("me@example.com", sent.getStringExtra("FeedbackContactNum"));
        // The type equals what HostApp.getAppId returns.
        assertEquals("note", sent.getStringExtra("FeedbackType"));
        assertTrue(activity.isFinishing());
    }
}
