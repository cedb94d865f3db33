/*
 * Drives StartActivity through a first launch under Robolectric and checks three things: what is
 * shown, what is started and what is persisted. FrequentAgent.mConf serves as the marker for
 * whether statistics were started, so the test clears it before each launch. The steps depend on
 * one another. The same activity is reused for the decline, the automatic dialog and the accept.
 * The shared storage flags are then reset by hand to stage a second first start.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.main.MainActivity;

import com.velberia.support.stat.config.FrequentAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * First start: the consent screen shows; "start using" without the policy box ticked opens
 * ProtocolDialog; disagreeing stays, agreeing (or ticking the box first) starts statistics and
 * goes on to MainActivity. One test per class: each class gets its own JVM (the app's process).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartFirstTest {

    /**
     * getComponent is null for an implicit intent, so the explicit class-name check also guards
     * against that case.
     */
    private static void assertStarted(Class<?> expected, Intent intent) {
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void consentScreenThenProtocolDialogThenMain() {
        Application app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        // Cleared so the later null and non-null checks show whether this launch started
        // statistics.
        FrequentAgent.mConf = null;

        // setup() runs create, start and resume, so the consent views exist at once.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, NoteHost.launcherIntent(app)).setup().get();
        assertNotNull("consent screen", activity.findViewById(R.id.start_using));

        // without the policy box: the dialog; disagree leaves the user on the consent screen
        activity.findViewById(R.id.start_using).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtocolDialog);
        dialog.findViewById(R.id.wpsyunsdk_login_protocol_cancel).performClick();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity is null only if nothing was started since the last read.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull("no statistics before consent", FrequentAgent.mConf);

        // the dialog also opens by itself once the logo animation is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog auto = ShadowDialog.getLatestDialog();
        // The identity check makes sure this is a new dialog and not the one already closed.
        assertTrue(auto != dialog && auto instanceof ProtocolDialog && auto.isShowing());
        auto.findViewById(R.id.wpsyunsdk_login_protocol_cancel).performClick();

        // agreeing in the dialog ticks the box, starts statistics and goes on
        activity.findViewById(R.id.start_using).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.wpsyunsdk_login_protocol_ok).performClick();
        // Accepting in the dialog must tick the privacy box itself, not only continue.
        assertTrue(((CheckBox) activity.findViewById(R.id.allow_privacy_check_box)).isChecked());
        assertStarted(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        assertNotNull("statistics started", FrequentAgent.mConf);
        assertTrue(activity.isFinishing());
        // A default of true means the assertion passes only if false was actually written.
        assertFalse(PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.FIRST_START, true));
        // A default of false means the assertion passes only if true was actually written.
        assertTrue(PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.ALLOW_STATISTICS, false));

        // a new first start: box ticked first, statistics box unticked, goes straight on
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, true);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, true);
        // Removed rather than set, so the following assertion sees only what this launch writes.
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.ALLOW_STATISTICS);
        // Cleared again so that the non-null check below shows that the second launch started
        // statistics itself.
        FrequentAgent.mConf = null;
        StartActivity second = Robolectric.buildActivity(StartActivity.class, NoteHost.launcherIntent(app)).setup().get();
        // The assertion at the end depends on this click to store a refusal. The privacy box is
        // then ticked directly, so no dialog is expected.
        second.findViewById(R.id.allow_checkbox_layout).performClick();
        ((CheckBox) second.findViewById(R.id.allow_privacy_check_box)).setChecked(true);
        second.findViewById(R.id.start_using).performClick();
        assertStarted(MainActivity.class, shadowOf(second).getNextStartedActivity());
        assertNotNull(FrequentAgent.mConf);
        // A default of true means the assertion passes only if false was stored explicitly.
        assertFalse("the user's no to statistics is kept",
                PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.ALLOW_STATISTICS, true));
    }
}
