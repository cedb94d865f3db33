/*
 * Opens the About screen and checks its version text, its logo toggle and its privacy-policy link.
 * Then opens the reminder tips screen and checks that its button leads to this app's system
 * settings page. Robolectric records the screens that would start instead of starting them.
 */
package cn.norvavio.note.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.webview.WebAppActivity;

/**
 * The settings screens that need no note service: About (version, build string, privacy policy)
 * and the reminder tips with their way to the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndTipsTest {

    @Test
    public void aboutShowsTheVersionAndThePolicyAndTipsLeadToTheAppSettings() {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Application app = RuntimeEnvironment.getApplication();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.public_about_appversion);
        // The expected short text equals what HostApp.getAppVersion returns.
        assertEquals("1.8.9", version.getText().toString());
        // Each logo click swaps between the short version and the long build string, so a second
        // click brings the short text back.
        about.findViewById(R.id.wps_logo).performClick();
        assertEquals("1.8.9.1d802f20-cn00569", version.getText().toString());
        about.findViewById(R.id.wps_logo).performClick();
        assertEquals("1.8.9", version.getText().toString());
        about.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity removes the oldest recorded start, so later calls see only later
        // starts.
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), policy.getComponent().getClassName());
        assertTrue(policy.getStringExtra("INTENT_URL").endsWith("privacy_policy.html"));

        Activity tips = Robolectric.buildActivity(RemindTipsActivity.class).setup().get();
        tips.findViewById(R.id.remind_tips_open_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app as "package:" plus this app's package name.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
