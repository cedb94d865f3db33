package cn.norvavio.note.base.sendlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.sendlog.feedback.FeedbackSenderService;
import cn.norvavio.note.me.FeedbackActivity;
import cn.norvavio.note.me.HostApp;
import localcloud.LocalCloudServer;
import localcloud.ReportHandler;

/**
 * Feedback and crash reports as the app sends them, received by the local report server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ReportUploadTest {
    private LocalCloudServer server;
    private ReportHandler reports;

    @Before
    public void startCloud() throws Exception {
        server = LocalCloudServer.start();
        reports = server.area(ReportHandler.class);
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    static <T> List<T> await(Supplier<List<T>> received) throws InterruptedException {
        for (int i = 0; i < 200 && received.get().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return received.get();
    }

    @Test
    public void feedbackArrivesAsZipWithTextAndContact() throws Exception {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("Sync stops at 50%");
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText("me@example.com");
        activity.findViewById(R.id.feedback_submit).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FeedbackSenderService.class, sent).create().startCommand(0, 1);

        List<Map<String, byte[]>> zips = await(reports::feedbackZips);
        assertEquals(1, zips.size());
        String xml = new String(zips.get(0).get("feedback.xml"), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("Sync stops at 50%"));
        assertTrue(xml, xml.contains("me@example.com"));
    }
}
