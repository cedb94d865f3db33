/*
 * Launches the WPSBridge activity twice under Robolectric with the GET_INFO action, once without
 * and once with a FROM_PACKAGE extra, and checks the broadcasts the application recorded each
 * time.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.norvavio.note.me.HostApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The info bridge answers the app that names its package, and no other. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class WPSBridgeTest {
    @Test
    public void infoGoesOnlyToTheNamedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // With no FROM_PACKAGE extra, this launch must record no broadcast at all.
        Robolectric.buildActivity(WPSBridge.class, new Intent("cn.norvavio.note.GET_INFO")).create();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        Robolectric.buildActivity(WPSBridge.class, new Intent("cn.norvavio.note.GET_INFO")
                .putExtra("FROM_PACKAGE", "com.partner.office")).create();
        // Index 0 is the second launch's broadcast, because the first recorded none; it must
        // target exactly the package given in the extra.
        assertEquals("com.partner.office", shadowOf(app).getBroadcastIntents().get(0).getPackage());
    }
}
