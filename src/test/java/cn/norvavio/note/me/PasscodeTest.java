/*
 * Walks a passcode through its whole life on the real screens. It is set by entering it twice,
 * then shows as the lock overlay on a resumed screen, meets a wrong entry and then the right one,
 * and is finally turned off on PasscodeTurnOffActivity. Digits are typed by clicking the keypad
 * buttons listed in KEYS, and hint reads the prompt text, so both work on any root view that holds
 * the keypad. The store is reset to its no-passcode value before each test; the steps of the test
 * depend on each other in order, because the code set first is the one that unlocks and turns the
 * lock off.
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

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Ordered by digit: entry i is the button for digit i, which type relies on.
     */
    private static final int[] KEYS = {R.id.home_number_0, R.id.home_number_1, R.id.home_number_2,
            R.id.home_number_3, R.id.home_number_4, R.id.home_number_5, R.id.home_number_6,
            R.id.home_number_7, R.id.home_number_8, R.id.home_number_9};

    private static void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // Subtracting '0' turns '7' into 7; a character that is not a digit would index
            // outside KEYS.
            root.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private static String hint(View root) {
        return ((android.widget.TextView) root.findViewById(R.id.passcode_hint_text)).getText().toString();
    }

    @Before
    public void noPasscode() {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
    }

    @Test
    public void setTwiceThenLockAndUnlockThenTurnOff() {
        Activity set = Robolectric.buildActivity(PasscodeSetCodeActivity.class).setup().get();
        View keypad = set.findViewById(R.id.passcode_indicator_layout).getRootView();
        // Four digits move the screen to the re-enter prompt; nothing is stored yet.
        type(keypad, "1234");
        assertEquals(set.getString(R.string.home_reenter_passcode), hint(keypad));
        // a mismatch is refused and starts over
        type(keypad, "1243");
        assertEquals(set.getString(R.string.home_passcode_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(set.getString(R.string.home_passcode_setting_password), hint(keypad));
        assertFalse(PasscodeStore.isPasscodeSet());
        type(keypad, "5678");
        type(keypad, "5678");
        assertTrue(set.isFinishing());
        assertEquals("5678", PasscodeStore.getPasscode());

        // leaving a screen and coming back shows the lock
        ActivityController<FontSettingActivity> screen = Robolectric.buildActivity(FontSettingActivity.class).setup();
        View overlay = screen.get().findViewById(R.id.passcode_indicator_layout);
        // The screen may already come up locked, since a passcode was just set; unlocking it here
        // means the pause and resume below start from an unlocked screen.
        if (overlay != null && overlay.isShown()) {
            type(overlay.getRootView(), "5678");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        screen.pause().stop();
        // Moves the main looper's clock 200 ms on between stop and restart, so leaving and coming
        // back are separate steps in time.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        screen.restart().start().resume();
        overlay = screen.get().findViewById(R.id.passcode_indicator_layout);
        assertNotNull(overlay);
        assertTrue(overlay.isShown());

        // a wrong code shakes and hints
        View lock = (View) overlay.getParent();
        // The overlay's parent holds both the keypad and the wrong-code hint.
        type(lock, "0000");
        assertTrue(lock.findViewById(R.id.passcode_wrong_hint_text).isShown());
        assertNotNull(overlay.getAnimation());
        // the right one unlocks
        type(lock, "5678");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(overlay.isShown());

        // turning it off needs the code
        ActivityController<PasscodeTurnOffActivity> off = Robolectric.buildActivity(PasscodeTurnOffActivity.class).setup();
        View offPad = off.get().findViewById(R.id.passcode_indicator_layout).getRootView();
        type(offPad, "1111");
        assertTrue(PasscodeStore.isPasscodeSet());
        type(offPad, "5678");
        assertFalse(PasscodeStore.isPasscodeSet());
        // The turn-off screen sets RESULT_FIRST_USER once the right code has removed the passcode.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(off.get()).getResultCode());
    }
}
