/*
 * Static helpers for the note list: they map a digit to a number drawable, show a timestamp's
 * month and day as four digit images, and measure how much title text fits in a row. A TextPaint
 * and two row widths are cached in static fields the first time they are needed and reused by
 * every later call. They therefore reflect the context and screen width of that first call.
 */
package cn.norvavio.note.main.notelist;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.DisplayUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateImageHelper {

    private static TextPaint titlePaint;
    private static int maxWidthWithThumbnail;
    private static int maxWidthWithoutThumbnail;

    /**
     * Digits 1 to 9 map to their own drawable; 0 and any other value, such as 12 or -3, fall to
     * the zero drawable, so callers must pass a single digit.
     */
    public static int getNumberDrawable(int number) {
        switch (number) {
            case 1:
                return R.drawable.public_number_1;
            case 2:
                return R.drawable.public_number_2;
            case 3:
                return R.drawable.public_number_3;
            case 4:
                return R.drawable.public_number_4;
            case 5:
                return R.drawable.public_number_5;
            case 6:
                return R.drawable.public_number_6;
            case 7:
                return R.drawable.public_number_7;
            case 8:
                return R.drawable.public_number_8;
            case 9:
                return R.drawable.public_number_9;
            default:
                return R.drawable.public_number_0;
        }
    }

    /**
     * Lays the text out with the cached title paint at maxWidth and returns the character offset
     * where the first line ends, that is, how many characters of data fit on one row; text that
     * fits entirely returns its full length.
     */
    public static int measureLineEnd(Context context, String data, int maxWidth) {
        StaticLayout layout = new StaticLayout(data, getTitlePaint(context), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return layout.getLineEnd(0);
    }

    /**
     * Width left for text in a list row: screen width minus the right margin and the date column,
     * and with a thumbnail also minus the thumbnail and its left margin. For example a 1080 px
     * screen, 32 px margin and 120 px date column give 928 px. Each variant is computed once and
     * cached; a result of zero or less is recomputed on every call.
     */
    public static int getContentWidth(Context context, boolean hasThumbnail) {
        if (hasThumbnail) {
            if (maxWidthWithThumbnail <= 0) {
                maxWidthWithThumbnail = DisplayUtil.getScreenWidth(context) -
                        context.getResources().getDimensionPixelOffset(R.dimen.note_list_item_margin_right) -
                        context.getResources().getDimensionPixelOffset(R.dimen.note_list_item_date_size) -
                        context.getResources().getDimensionPixelOffset(R.dimen.note_list_item_thumbnail_size) -
                        context.getResources().getDimensionPixelSize(R.dimen.note_list_item_thumbnail_margin_left);
            }
            return maxWidthWithThumbnail;
        } else {
            if (maxWidthWithoutThumbnail <= 0) {
                maxWidthWithoutThumbnail = DisplayUtil.getScreenWidth(context) -
                        context.getResources().getDimensionPixelOffset(R.dimen.note_list_item_margin_right) -
                        context.getResources().getDimensionPixelOffset(R.dimen.note_list_item_date_size);
            }
            return maxWidthWithoutThumbnail;
        }
    }

    private static TextPaint getTitlePaint(Context context) {
        // Built once with anti-aliasing, the display density and the list title text size, then
        // shared by every measurement.
        if (titlePaint == null) {
            titlePaint = new TextPaint();
            titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.density = context.getResources().getDisplayMetrics().density;
            titlePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.note_list_item_title_size));
        }
        return titlePaint;
    }

    public static void setDateDrawables(ImageView tensMonthIV, ImageView onesMonthIV, ImageView tensDayIV, ImageView onesDayIV, long time) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, hence the +1; the calendar uses the device's default time
        // zone.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Each value is split into a tens digit and a ones digit, with a leading zero below ten: 7
        // March gives 0,3 and 0,7, and 25 December gives 1,2 and 2,5.
        if (month < 10) {
            onesMonthIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(month), ITheme.TxtColor.one));
            tensMonthIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(0), ITheme.TxtColor.one));
        } else {
            onesMonthIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(month % 10), ITheme.TxtColor.one));
            tensMonthIV.setImageDrawable(ITheme.getDrawable( getNumberDrawable(month / 10), ITheme.TxtColor.one));
        }
        if (day < 10) {
            onesDayIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(day), ITheme.TxtColor.one));
            tensDayIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(0), ITheme.TxtColor.one));
        } else {
            onesDayIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(day % 10), ITheme.TxtColor.one));
            tensDayIV.setImageDrawable(ITheme.getDrawable(getNumberDrawable(day / 10), ITheme.TxtColor.one));
        }
    }

}
