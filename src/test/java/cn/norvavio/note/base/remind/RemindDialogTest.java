/*
 * Tests RemindDialog as the editor opens it: built on a plain activity with a mode, a time and a
 * toggle value, then shown and drawn. Wheels are moved by scrolling them by whole item offsets and
 * calling computeScroll. The test reads the dialog's selected time, mode, OK-button text and
 * reminder flag back through its getters. at builds the times relative to today, so the tests hold
 * on any date.
 */
package cn.norvavio.note.base.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

import cn.norvavio.note.R;
import cn.norvavio.note.me.HostApp;

/**
 * The reminder dialog as the editor opens it: wheels set to the note's time, the time picked on
 * them, the clear/OK button and the toggle that only a future time allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RemindDialogTest {

    private RemindDialog show(int mode, long time, int toggle) {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The test names take mode 0 as a new reminder and mode 1 as an existing one; toggle 1 is
        // used in both.
        RemindDialog dialog = new RemindDialog(activity, mode, time, toggle);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Drawn once so the wheels settle on the rows for the given time before any value is read.
        draw(dialog);
        return dialog;
    }

    /** One frame: the wheels settle on their rows while drawn, as on the screen. */
    private static void draw(RemindDialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        // createBitmap throws on a zero size, hence the minimum of 1.
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    private static long at(int daysAhead, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Seconds and milliseconds are 0 in the default zone; at(2, 10, 30) is 10:30:00.000 two
        // days from now, and a negative daysAhead goes back in time.
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH), hour, minute).getTimeInMillis();
    }

    @Test
    public void newReminderPicksTheWheelTimeAndMovingAWheelChangesIt() {
        long time = at(2, 10, 30);
        RemindDialog dialog = show(0, time, 1);
        assertEquals(time, dialog.getSelectedTime());
        assertTrue(dialog.isRemindEnabled());
        TextView day = dialog.findViewById(R.id.public_date_day);
        TextView clock = dialog.findViewById(R.id.public_date_time);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar months start at 0, hence the +1 for the yyyy-MM-dd text.
        assertEquals(String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)), day.getText().toString());
        assertEquals("10 : 30", clock.getText().toString());

        // one row further on the minute wheel, as a finished scroll leaves it
        MinuteWheelView minutes = dialog.findViewById(R.id.public_minute_wheel);
        // One item offset is one row; computeScroll makes the wheel report its new row, which adds
        // 60 000 ms (one minute).
        minutes.scrollTo(0, minutes.getScrollY() + minutes.getItemOffset(0));
        minutes.computeScroll();
        assertEquals(time + 60 * 1000L, dialog.getSelectedTime());
        assertEquals("10 : 31", clock.getText().toString());
        assertTrue(dialog.isTimeChanged());
    }

    @Test
    public void existingReminderOffersClearUntilEditedAndOnlyAFutureTimeCanRing() {
        RemindDialog dialog = show(1, at(1, 9, 0), 1);
        TextView ok = dialog.findViewById(R.id.dialog_ok_text);
        assertEquals(dialog.getContext().getString(R.string.public_remind_clear), ok.getText().toString());

        // back to yesterday on the day wheel: the reminder is edited (mode 2) and cannot ring
        DayWheelView days = dialog.findViewById(R.id.public_day_wheel);
        // Two rows back moves tomorrow to yesterday, which matches at(-1, 9, 0) below.
        days.scrollTo(0, days.getScrollY() - 2 * days.getItemOffset(0));
        days.computeScroll();
        assertEquals(2, dialog.getMode());
        assertEquals(dialog.getContext().getString(R.string.public_ok), ok.getText().toString());
        // Yesterday's time is in the past, so the reminder is off.
        assertFalse(dialog.isRemindEnabled());
        assertEquals(at(-1, 9, 0), dialog.getSelectedTime());
    }
}
