/*
 * Drives the feedback and crash-report screens through Robolectric and checks what reaches a local
 * report server started fresh for each test. Clicks on real views only record the next activity or
 * service to start, so each test takes that intent from the application shadow and builds the
 * component itself. That is why the order is always click, fetch intent, build, then run the
 * service command. The crash test also stops and restarts the server and fakes a connected Wi-Fi
 * network, so the report goes out only on the later resend.
 */
package cn.norvavio.note.base.sendlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.sendlog.crash.CrashLogSender;
import cn.norvavio.note.base.sendlog.crash.CrashLogSenderService;
import cn.norvavio.note.base.sendlog.feedback.FeedbackSenderService;
import cn.norvavio.note.crash.CrashActivity;
import cn.norvavio.note.crash.CrashHandler2;
import cn.norvavio.note.me.FeedbackActivity;
import cn.norvavio.note.me.HostApp;
import cn.norvavio.note.setting.SettingActivity;
import localcloud.LocalCloudServer;
import localcloud.ReportHandler;

/**
 * Feedback and crash reports as the app sends them, received by the local report server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ReportUploadTest {
    /**
     * Started in startCloud and stopped in stopCloud, so no test shares a server or its received
     * reports.
     */
    private LocalCloudServer server;
    /**
     * The server's report area; feedbackZips and crashZips return what has arrived so far, with
     * each zip as a map from entry name to bytes.
     */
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

    /**
     * Sends happen off the test thread, so this polls up to 200 times with 50 ms between tries,
     * about 10 s in all, and returns as soon as the list is non-empty. After the time is up it
     * returns whatever the last call gives, possibly empty, and the caller's size assertion
     * reports the failure.
     */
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
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.feedback).performClick();
        // performClick only records the start, so this intent is what the settings screen asked
        // for.
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class, form).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("Sync stops at 50%");
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText("me@example.com");
        activity.findViewById(R.id.feedback_submit).performClick();
        // The settings screen's note-service bind may be listed first.
        Intent sent = shadowOf(app).getNextStartedService();
        // Skips every recorded service start until the feedback sender's; the queue is consumed in
        // order.
        while (!FeedbackSenderService.class.getName().equals(sent.getComponent().getClassName())) {
            sent = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself; create then startCommand with flags
        // 0 and start id 1 runs one send.
        Robolectric.buildService(FeedbackSenderService.class, sent).create().startCommand(0, 1);

        List<Map<String, byte[]>> zips = await(reports::feedbackZips);
        assertEquals(1, zips.size());
        // Entries are looked up by name inside the received zip; a missing entry gives null and
        // the String constructor throws.
        String xml = new String(zips.get(0).get("feedback.xml"), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("Sync stops at 50%"));
        assertTrue(xml, xml.contains("me@example.com"));
    }

    @Test
    public void uncaughtExceptionOpensCrashScreenAndAFailedUploadIsResentLater() throws Exception {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Application app = RuntimeEnvironment.getApplication();
        // The anonymous subclass empties exitProcess so the handler's crash path returns instead
        // of ending the test JVM.
        CrashHandler2 handler = new CrashHandler2(app, Looper.getMainLooper().getThread().getId(), 0, null) {
            @Override
            protected void exitProcess() {
            }
        };
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in list"));
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());

        // Stopping the server before submit makes the first upload fail, which leaves the zip to
        // be sent again later.
        server.stop();
        Activity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        screen.findViewById(R.id.submit).performClick();
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(CrashLogSenderService.class.getName(), send.getComponent().getClassName());
        Robolectric.buildService(CrashLogSenderService.class, send).create().startCommand(0, 1);
        // Gives the sender's background attempt time to fail against the stopped server before the
        // server comes back.
        Thread.sleep(1000);

        // Back on Wi-Fi with the server up: the zip left behind goes out (as LifeNoteApp does on
        // BROAD_CAST_ENTER_BACK_STAGE).
        server.restart();
        // CrashLogSender runs the resend only after checking the network, so a connected Wi-Fi
        // network is put in place first.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The sender is a Thread; resend mode is set before start, and join waits at most 10 s for
        // it to finish.
        CrashLogSender sender = new CrashLogSender(app);
        sender.setResendMode(true);
        sender.start();
        sender.join(10000);

        // Exactly one zip is expected: the report left behind by the failed upload, sent once.
        List<Map<String, byte[]>> zips = await(reports::crashZips);
        assertEquals(1, zips.size());
        String xml = new String(zips.get(0).get("crashlog.xml"), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("boom in list"));
    }
}
