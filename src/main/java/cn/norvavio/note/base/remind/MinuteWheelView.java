/*
 * A 60-minute wheel repeated ten times (600 entries); each index shows index mod 60 as two digits.
 * selectedMinute holds either a minute from setMinute or a raw wheel position from onItemSelected,
 * and both getters reduce it mod 60. For example, position 347 gives minute 47. The first layout
 * scrolls to the middle copy.
 */
package cn.norvavio.note.base.remind;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import cn.norvavio.note.base.util.DisplayUtil;

public class MinuteWheelView extends WheelView {

    private int measuredWidth;
    private int selectedMinute = 0;

    private boolean firstLayoutPending = true;

    public MinuteWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getItemCount() {
        return 60 * 10;
    }

    private int minuteOf(int index) {
        return index % 60;
    }

    private String formatMinute(int value) {
        if (value < 10) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    String getItemText(int index) {
        index = minuteOf(index);
        return formatMinute(index);
    }

    @Override
    protected void onItemSelected(int position) {
        selectedMinute = position;
        super.onItemSelected(position);
    }

    public String getCalendarText() {
        return formatMinute(minuteOf(selectedMinute));
    }

    public int getMinute() {
        return minuteOf(selectedMinute);
    }

    public void setMinute(int selectedMinute) {
        // Only stores the value. The wheel moves to it only if this runs before the first layout.
        this.selectedMinute = selectedMinute;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && (bottom - top > 0) && firstLayoutPending) {
            firstLayoutPending = false;
            // 600 / 2 = 300 = 5 × 60, so index 300 + m shows minute m. For example, setMinute(30)
            // scrolls to the offset of index 329, one before "30".
            scrollTo(0, getItemOffset(getItemCount() / 2 + selectedMinute - 1));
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
