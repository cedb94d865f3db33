/*
 * Drives the Me tab and the settings screen under Robolectric, with the note service bound
 * in-process, and checks that each row click starts the expected activity. The @Before step resets
 * the passcode, rebinds the service and clears the cached ThemeManager instance before a new theme
 * provider is set, so each test starts as a fresh process would. meTab builds MainActivity and
 * switches tabs; nextStarted pops the next activity start recorded by the application's shadow, so
 * each click is followed by exactly one such read.
 */
package cn.norvavio.note.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.passcode.PasscodeSetCodeActivity;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.noteservice.core.NoteService;
import cn.norvavio.note.setting.SettingActivity;
import cn.norvavio.note.theme.ThemeManager;
import cn.norvavio.note.theme.ThemeServerImpl;

/**
 * The Me tab's jobs that go through the note service: the tab's rows and the settings screens,
 * with the real NoteService bound in-process as the host does it (the theme gallery is in
 * ThemeGalleryJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {
    private Application app;

    @Before
    public void bindService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stores the value the passcode store treats as no passcode, so no lock overlay covers the
        // screens and the passcode row leads to the set-code screen.
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        // As in a new process: the client, its controller and the theme cache start unbound.
        NoteHost.newNoteService(app);
        NoteHost.clearStatic(ThemeManager.class, "sInstance");
        ITheme.setProvider(new ThemeServerImpl());
    }

    private Activity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 3 is the Me tab here; idling the main looper runs the work the tab switch posted
        // before any row is looked up.
        main.selectTab(3);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private String nextStarted() {
        // Pops the oldest start not yet read from the shadow application's queue; if the click
        // started nothing, the queue gives null and this line throws a NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void meTabRowsAndSettingsRowsOpenTheirScreens() {
        Activity main = meTab();
        main.findViewById(R.id.password_toggle).performClick();
        assertEquals(PasscodeSetCodeActivity.class.getName(), nextStarted());
        main.findViewById(R.id.me_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted());

        // Built directly rather than from the popped intent, so the settings screen starts with no
        // extras, as a signed-out user sees it.
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // signed out: no logout row
        assertEquals(View.GONE, setting.findViewById(R.id.logout).getVisibility());
        setting.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted());
        setting.findViewById(R.id.remind_tips).performClick();
        assertEquals(RemindTipsActivity.class.getName(), nextStarted());
        setting.findViewById(R.id.public_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted());
    }
}
