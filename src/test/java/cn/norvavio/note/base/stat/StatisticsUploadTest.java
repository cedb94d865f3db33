/*
 * Runs the app's first-start flow twice and checks what the local statistics server has received
 * afterwards. The first run unticks the statistics box and taps tab 2. The shared-storage flags
 * are then put back to a first-start state, and the second run leaves the box ticked and taps tab
 * 3. Only events from the second run may reach the server, and they go out only after the main
 * looper is advanced past the SDK's send delay.
 */
package cn.norvavio.note.base.stat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.StartActivity;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.main.MainActivity;
import localcloud.LocalCloudServer;
import localcloud.ReportHandler;

/**
 * Usage statistics from a first start through StartActivity (the real LifeNoteApp, so this class
 * runs in the app-start execution): with the "help improve" box left ticked the app's events reach
 * the local statistics server, with it unticked none do.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {
    /**
     * Started before and stopped after each test, so batches from other tests never show up here.
     */
    private LocalCloudServer server;

    /**
     * The note service is bound before any screen is built, so the start and main screens find it
     * in place.
     */
    @Before
    public void startCloud() throws Exception {
        server = LocalCloudServer.start();
        NoteHost.bindNoteService(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    /** A first start: statistics box as given, policy box ticked, "start using"; then a tab tapped on the main screen. */
    private static ActivityController<MainActivity> firstStartAndTap(boolean allowStatistics, int tab) {
        // The launcher intent goes through StartActivity, the same way the app is opened from the
        // home screen.
        Application app = RuntimeEnvironment.getApplication();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, NoteHost.launcherIntent(app)).setup().get();
        // Clicking the layout toggles the statistics box, which starts ticked, so one click leaves
        // it unticked.
        if (!allowStatistics) {
            start.findViewById(R.id.allow_checkbox_layout).performClick();
        }
        ((CheckBox) start.findViewById(R.id.allow_privacy_check_box)).setChecked(true);
        // "Start using" records the start of MainActivity; that recorded intent is used to build
        // the main screen.
        start.findViewById(R.id.start_using).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        ((TabLayout) main.get().findViewById(R.id.page_tab)).getTabAt(tab).view.performClick();
        return main;
    }

    @Test
    public void firstStartEventsAreSentOnlyWithTheBoxTicked() {
        // Pausing and stopping the main screen ends the first run, so its events are held before
        // the data is reset.
        firstStartAndTap(false, 2).pause().stop();
        // the app data cleared: a new first start, the box left ticked
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, true);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, true);
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.ALLOW_STATISTICS);
        firstStartAndTap(true, 3).pause().stop();
        // Home: the SDK sends what it holds 30 s after the last screen is paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ReportHandler stats = server.area(ReportHandler.class);
        // Waits until the second run's tab event is in the received batches, so the negative check
        // below runs after a send has really happened.
        NoteHost.until("click_tab_me at the statistics server", () -> stats.statBatches().toString().contains("click_tab_me"));
        assertFalse("nothing of the unticked start", stats.statBatches().toString().contains("click_tab_group"));
    }
}
