/*
 * Draws a rounded pill holding a formatted timestamp beside a reminder icon. The text is laid out
 * once, in the constructor, with the remind text paint. NoteItemList.getHeader sets the vertical
 * position through setTop before the header is returned for drawing. getRect spans the full padded
 * height, while getTextRect is the pill itself, inset by topPad and bottomPad.
 */
package cn.norvavio.note.edit.layout;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.norvavio.note.edit.paint.RenderTheme;

public class DateHeader {
    StaticLayout layout;
    int left;
    int top;
    boolean selected = false;
    /**
     * A value of 1 selects the open reminder icon when drawing; any other value selects the closed
     * icon.
     */
    final int remind;
    int topPad;
    int bottomPad;
    RenderTheme styles;

    public DateHeader(long time, int remind, RenderTheme styles) {
        this.remind = remind;
        this.bottomPad = EditLayoutConfig.getRemindPaddingBottom();
        this.topPad = bottomPad;
        this.styles = styles;
        Date date = new Date(time);
        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        // The text is laid out at full content width. getLineWidth(0) then gives the measured
        // width of the date text, which sets the pill's right edge.
        layout = new StaticLayout(format, styles.getRemindTextPaint(), EditLayoutConfig.getContentWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        left = EditLayoutConfig.getContentLeft();
    }

    public int getTotalHeight() {
        return topPad + bottomPad + EditLayoutConfig.getRemindBgHeight();
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void draw(Canvas canvas) {
        try {
            Rect rect = getTextRect();
            RectF bounds = new RectF(rect);
            // A corner radius of half the height turns both ends into semicircles.
            canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, styles.getRemindBgPaint(selected));
            Drawable drawable = remind != 1 ? EditLayoutConfig.getRemindClosedIcon() : EditLayoutConfig.getRemindOpenIcon();
            int top = this.top + (getTotalHeight() - drawable.getIntrinsicHeight()) / 2;
            int left = (int) (bounds.left + bounds.height() / 2);
            drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            canvas.save();
            // The text starts after the half-height end cap, the icon and the text padding, and is
            // centred vertically on the pill.
            canvas.translate(bounds.left + bounds.height() / 2 + drawable.getIntrinsicWidth() + EditLayoutConfig.getRemindTextPadding(),
                    bounds.centerY() - layout.getHeight() / 2);
            if (layout != null) {
                layout.draw(canvas);
            }
            canvas.restore();
        } catch (Exception e) {
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Rect getRect() {
        // The width adds the icon, the text padding, the text width, and one background height for
        // the two half-height end caps. For example, a 24 icon, 8 padding, 100 text and 32 height
        // give right = left + 164.
        int right = (int) (left + EditLayoutConfig.getRemindOpenIcon().getIntrinsicWidth() + EditLayoutConfig.getRemindTextPadding()
                + layout.getLineWidth(0) + EditLayoutConfig.getRemindBgHeight());
        int top = this.top;
        return new Rect(left, top, right, top + getTotalHeight());
    }

    public Rect getTextRect() {
        int right = (int) (left + EditLayoutConfig.getRemindOpenIcon().getIntrinsicWidth() + EditLayoutConfig.getRemindTextPadding()
                + layout.getLineWidth(0) + EditLayoutConfig.getRemindBgHeight());
        int left = this.left;
        int top = this.top + topPad;
        int bottom = this.top + getTotalHeight() - bottomPad;
        return new Rect(left, top, right, bottom);
    }

}
