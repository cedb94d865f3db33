/*
 * Checks the lock's grace period. With a passcode set, a screen opened right after another one
 * pauses shows without the lock overlay, while a screen opened after a real pause of just over two
 * seconds is locked. locked reports whether the overlay view exists and is visible.
 */
package cn.norvavio.note.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeSetCodeActivity;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.passcode.PasscodeTurnOffActivity;
import cn.norvavio.note.setting.FontSettingActivity;

/** The lock's timing across screens (a class of its own: each app start is a new process). */
@RunWith(RobolectricTestRunner.class)
public class PasscodeGapTest {

    private static boolean locked(Activity activity) {
        View overlay = activity.findViewById(R.id.passcode_indicator_layout);
        return overlay != null && overlay.isShown();
    }

    @Test
    public void aScreenOpenedRightAfterAnotherIsNotLockedButOneOpenedLaterIs() throws Exception {
        PasscodeStore.setPasscode("2468");
        ActivityController<FontSettingActivity> first = Robolectric.buildActivity(FontSettingActivity.class).setup();
        first.pause();
        ActivityController<FeedbackActivity> next = Robolectric.buildActivity(FeedbackActivity.class).setup();
        assertFalse(locked(next.get()));
        next.pause();
        // This is a real sleep, not time on the main looper's clock, so the test holds only if the
        // gap is measured in wall-clock time. 2100 ms is just over two seconds.
        Thread.sleep(2100);
        assertTrue(locked(Robolectric.buildActivity(RemindTipsActivity.class).setup().get()));
    }
}
