/*
 * A 24-hour wheel repeated ten times (240 entries) so it can scroll far in either direction; each
 * index shows index mod 24 as two digits. selectedHour holds either an hour from setHour or a raw
 * wheel position from onItemSelected, and both getters reduce it mod 24. For example, position 125
 * gives hour 5.
 */
package cn.norvavio.note.base.remind;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import cn.norvavio.note.base.util.DisplayUtil;

public class HourWheelView extends WheelView {

    private int measuredWidth;
    private int selectedHour = 0;

    private boolean firstLayoutPending = true;

    public HourWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getItemCount() {
        return 24 * 10;
    }

    private int hourOf(int index) {
        return index % 24;
    }

    private String formatHour(int value) {
        if (value < 10) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    String getItemText(int index) {
        index = hourOf(index);
        return formatHour(index);
    }

    @Override
    protected void onItemSelected(int position) {
        selectedHour = position;
        super.onItemSelected(position);
    }

    public String getCalendarText() {
        return formatHour(hourOf(selectedHour));
    }

    public int getHour() {
        return hourOf(selectedHour);
    }

    public void setHour(int selectedHour) {
        // Only stores the value. It moves the wheel only if called before the first layout, when
        // onLayout scrolls to it.
        this.selectedHour = selectedHour;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && (bottom - top > 0) && firstLayoutPending) {
            firstLayoutPending = false;
            // 240 / 2 = 120 = 5 × 24, so index 120 + h shows hour h. For example, setHour(9)
            // scrolls to the offset of index 128, one before "09" at 129.
            scrollTo(0, getItemOffset(getItemCount() / 2 + selectedHour - 1));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measuredWidth <= 0) {
            // The width is computed once from the text "00", plus padding, and then reused.
            measuredWidth = (int) new StaticLayout("00", itemPaint,
                    DisplayUtil.getScreenWidth(getContext()), Layout.Alignment.ALIGN_CENTER, 1, 0, true).getLineWidth(0);
            measuredWidth += (getPaddingLeft() + getPaddingRight());
        }
        setMeasuredDimension(measuredWidth, getMeasuredHeight());
    }
}
