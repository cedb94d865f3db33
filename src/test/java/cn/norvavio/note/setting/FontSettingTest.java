/*
 * Checks the font settings screen under Robolectric: taps on its two seek bars must change the
 * preview views at once and store new levels that the editor's font size classes read back from
 * preferences. touch gives a tap at a horizontal position on a bar, so the bar's width fixes where
 * its ends are.
 */
package cn.norvavio.note.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.edit.font.BodyFontSize;
import cn.norvavio.note.edit.font.HeadingFontSize;
import cn.norvavio.note.edit.font.SpacingFontSize;
import cn.norvavio.note.edit.font.TitleFontSize;

@RunWith(RobolectricTestRunner.class)
public class FontSettingTest {

    /**
     * A down and an up at the same point and time make a tap; y is the bar's vertical middle, so
     * the touch falls inside it.
     */
    private static void touch(View bar, float x) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void movingTheBarsChangesThePreviewAndIsSavedForTheEditor() {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Activity activity = Robolectric.buildActivity(FontSettingActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.font_setting_preview_title);
        TextView body = activity.findViewById(R.id.font_setting_preview_content_1);
        float titleSize = title.getTextSize();
        int spacing = body.getPaddingTop();
        assertEquals(2, BodyFontSize.loadFromPreferences().getLevel());

        View fontBar = activity.findViewById(R.id.font_setting_font_seekbar);
        // With a zero width both taps would land at x = 0, so the layout must have measured the
        // bar.
        assertTrue(fontBar.getWidth() > 0);
        // x = width taps the far right; this one bar moves the heading, title and body levels
        // together, from 2 to 5.
        touch(fontBar, fontBar.getWidth());
        assertEquals(5, HeadingFontSize.loadFromPreferences().getLevel());
        assertEquals(5, TitleFontSize.loadFromPreferences().getLevel());
        assertEquals(5, BodyFontSize.loadFromPreferences().getLevel());
        assertTrue(title.getTextSize() > titleSize);

        View spacingBar = activity.findViewById(R.id.font_setting_spacing_seekbar);
        touch(spacingBar, 0);
        assertEquals(1, SpacingFontSize.loadFromPreferences().getLevel());
        assertTrue(body.getPaddingTop() < spacing);
    }
}
