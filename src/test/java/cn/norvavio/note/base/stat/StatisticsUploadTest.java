package cn.norvavio.note.base.stat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.db.DBOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.me.FeedbackActivity;
import cn.norvavio.note.me.HostApp;
import localcloud.LocalCloudServer;
import localcloud.ReportHandler;

/**
 * Usage statistics through the app's Statistics and the stats SDK, delivered to the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StatisticsUploadTest {
    private LocalCloudServer server;

    @Before
    public void startCloud() throws Exception {
        server = LocalCloudServer.start();
        // The host's clock counts as set, so the SDK's NTP lookup stays off the network.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "auto_time", 1);
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    private static int rows() {
        try (Cursor c = DBOpenHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM t_event_general", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void eventsRecordedWithConsentAreStoredAndDeliveredWithoutConsentNone() throws Exception {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.ALLOW_STATISTICS, false);
        Statistics.recordEvent("refused_event");

        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.ALLOW_STATISTICS, true);
        Statistics.start();
        Robolectric.buildActivity(FeedbackActivity.class).setup().pause();
        Statistics.recordEvent("kept_event");
        for (int i = 0; i < 200 && rows() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(rows() > 0);

        StatAgent.onAppExit();
        String received = "";
        for (int i = 0; i < 200 && !received.contains("kept_event"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            received = server.area(ReportHandler.class).statBatches().toString();
        }
        assertTrue(received, received.contains("kept_event"));
        assertFalse(received, received.contains("refused_event"));
    }
}
