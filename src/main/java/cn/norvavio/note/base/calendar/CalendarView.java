/*
 * Shows a calendar made of a month grid, a one-row week strip and a bottom layout. The bottom
 * layout's top margin sets how many week rows show, from one row (week view) to six (month view).
 * shouldInterceptDrag decides from the touch position, the direction and the list's scroll state
 * whether to take a vertical drag, and handleDragTouch then moves the margin and scrolls the month
 * grid toward the selected week's row. Both must see the same touch stream, since handleDragTouch
 * reads the down position and last Y that shouldInterceptDrag stores. On release the margin
 * animates to one end while the grid scrolls on its own Scroller, and drags are ignored until both
 * finish. A selection in the visible layout is mirrored into the other one and passed to a single
 * outer listener.
 */
package cn.norvavio.note.base.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvavio.note.base.DimenRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LayoutRes;

import java.util.Calendar;

public class CalendarView extends FrameLayout {

    private MonthLayout monthLayout;
    private WeekLayout weekLayout;
    private BottomLayout bottomLayout;
    /**
     * Day this view last treated as today; refresh() compares it with the clock to notice that the
     * date has changed.
     */
    private Calendar today = Calendar.getInstance();
    /**
     * True while the release animation runs; together with the month grid's Scroller it locks
     * handleDragTouch.
     */
    private boolean animating = false;
    /**
     * One week row in pixels, read in initViews; being static, all instances share the value read
     * last. The collapsed margin equals it and the expanded margin is six times it.
     */
    private static int dayHeight = 0;
    private int dividerHeight;
    private ImageView dividingView;
    private View shadowView;
    /**
     * Date whose week row the collapsed grid scrolls to; in this class it changes only in the two
     * select callbacks set up in initViews.
     */
    private Calendar selectedDate = Calendar.getInstance();
    private OnDateChangeListener selectListener;
    /**
     * lastX and prevY hold the previous event's position for per-event deltas in
     * shouldInterceptDrag; lastTouchY plays that role for handleDragTouch and is written by both
     * methods.
     */
    private int lastX = 0;
    private int prevY = 0;
    /**
     * Once a move is intercepted this keeps the 10-pixel distance test passed for later moves; up
     * and cancel clear it.
     */
    private boolean dragging;
    /**
     * Down Y recorded by shouldInterceptDrag; handleDragTouch measures the whole gesture from it.
     */
    private int downY;
    private int lastTouchY = 0;
    /**
     * Set on ACTION_DOWN to true when the touch lands below the divider band at the top of the
     * bottom layout, and to false on or above that band.
     */
    private boolean startedOnDivider = false;
    private Rect bottomRect = new Rect();
    /**
     * Release distance in pixels that splits collapsing from expanding in handleDragTouch.
     */
    private static int snapThreshold = 50;


    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, LayoutRes.calendar_layout, this);
    }

    /**
     * Moves the margin by delta, keeps it between one and six rows, and swaps the visible layout
     * at the lower end. With dayHeight 100: margin 150 and delta -80 give 70, which is clamped to
     * 100 with the week strip shown; margin 100 and delta +30 give 130 with the month grid shown.
     */
    private void adjustBottomMargin(int delta) {
        if (delta == 0) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();

        int current = lp.topMargin;

        int target = current + delta;

        if (target <= dayHeight) {
            if (current > dayHeight) {
                // 即将从月视图转为周视图时
                setWeekViewVisible(true);
                target = dayHeight;
            } else {
                return;
            }
        }

        if (target >= getBottomLayoutMaxBottomMarginTop()) {
            if (lp.topMargin >= getBottomLayoutMaxBottomMarginTop()) {
                // 滚动到底部了，就不再向上滚了
                return;
            }
            target = getBottomLayoutMaxBottomMarginTop();
        }

        // Tested against the old margin, so the grid reappears on the first downward step that
        // leaves the collapsed position.
        if (delta > 0 && lp.topMargin == dayHeight) {
            // 即将从周视图转为月视图时
            setWeekViewVisible(false);
        }

        lp.setMargins(0, target, 0, 0);
        bottomLayout.setLayoutParams(lp);
    }


    /**
     * The divider is a smaller dimension in the default theme and a larger one otherwise;
     * shouldInterceptDrag uses this height to size its touch band.
     */
    private void applyTheme() {
        dividerHeight = getResources().getDimensionPixelOffset(ITheme.isDefaultTheme()
                ? DimenRes.calendar_bottom_divider_min_height : DimenRes.calendar_bottom_divider_max_height);
        dividingView.getLayoutParams().height = dividerHeight;
        dividingView.setImageDrawable(ITheme.getDrawable(ITheme.ThemeDrawable.calendar));
        shadowView.setVisibility(ITheme.isDefaultTheme() ? VISIBLE : GONE);
        weekLayout.setBackgroundColor(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.thirteen));
        monthLayout.setViewPagerBackgroundColor(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.thirteen));
    }

    /**
     * Finds the children, starts collapsed to the week strip and cross-wires selection between the
     * two layouts. It must run before applyTheme, which uses the views found here.
     */
    private void initViews() {
        dayHeight = getResources().getDimensionPixelOffset(DimenRes.calendar_day_height);
        dividingView = (ImageView) findViewById(IdRes.calendar_bottom_dividing_view);
        shadowView = findViewById(IdRes.calendar_bottom_shadow);
        monthLayout = (MonthLayout) findViewById(IdRes.month_layout);
        weekLayout = (WeekLayout) findViewById(IdRes.week_layout);
        bottomLayout = (BottomLayout) findViewById(IdRes.bottom_layout);
        bottomLayout.setCallback(new BottomLayout.MarginChangeListener() {
            @Override
            public void onTopMarginChanged(int topMargin) {
                // Adding scrollY places the clip line in the grid's scrolled coordinates, so the
                // drawn grid ends where the bottom layout begins.
                monthLayout.setClipHeight(topMargin + monthLayout.getScrollY());
            }
        });

        monthLayout.setVisibility(VISIBLE);
        // selectedDate still holds the current date here, so this scrolls to the current week's
        // row; in week 3 with dayHeight 100 that is 200 pixels.
        monthLayout.scrollBy(0, getMonthMaxScrollY());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
        lp.setMargins(0, dayHeight, 0, 0);
        bottomLayout.setLayoutParams(lp);
        // Hides the month grid, and MonthLayout.setVisibility then stops any scroll it has
        // pending.
        setWeekViewVisible(true);

        monthLayout.setOnSelectListener(new OnDateChangeListener() {
            @Override
            public void onDateSelected(Calendar date) {
                // Month taps count only while the grid is shown; the week strip is updated so that
                // a later collapse shows the same date.
                if (isWeekViewVisible()) {
                    return;
                }

                selectedDate = date;

                if (selectListener != null) {
                    selectListener.onDateSelected(date);
                }

                weekLayout.setSelectDate(date);
            }
        });

        weekLayout.setOnSelectListener(new OnDateChangeListener() {
            @Override
            public void onDateSelected(Calendar date) {
                // Week taps count only while the strip is shown.
                if (!CalendarView.this.isWeekViewVisible()) return;
                selectedDate = date;
                if (selectListener != null) {
                    selectListener.onDateSelected(date);
                }
                monthLayout.setSelectDate(date);
                // selectedDate is set first, so this scrolls the hidden grid to the new date's
                // week row, ready for an expand.
                monthLayout.scrollTo(0, getMonthMaxScrollY());
            }
        });

    }

    /**
     * Drags are ignored while the grid's Scroller is still moving or the margin animation has not
     * ended.
     */
    private boolean isScrollLocked() {
        return !monthLayout.isScrollFinished() || animating;
    }

    /**
     * Fully expanded margin of six rows, for example 600 pixels when dayHeight is 100.
     */
    private int getBottomLayoutMaxBottomMarginTop() {
        return getCurrentWeekCount() * dayHeight;
    }

    private int getCurrentBottomMarginTop() {
        return ((ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams()).topMargin;
    }

    private int getCurrentWeekCount() {
        return 6;
    }

    private int getMinBottomMarginTop() {
        return dayHeight;
    }

    /**
     * Scroll that puts the selected week's row at the top. WEEK_OF_MONTH counts from 1, so week 1
     * gives 0 and week 3 gives twice dayHeight.
     */
    private int getMonthMaxScrollY() {
        return (getSelectWeekIndex() - 1) * dayHeight;
    }

    private int getSelectWeekIndex() {
        return selectedDate.get(Calendar.WEEK_OF_MONTH);
    }

    private boolean isRemindListAtTop() {
        RecyclerView recyclerView = (RecyclerView) bottomLayout.findViewById(IdRes.note_remind_recycler_view);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The list counts as at top only when it is vertical and the first child is adapter
        // position 0 and not scrolled above the list's top.
        boolean isRemindListTop = manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == 1;
        if (isRemindListTop) {
            View first = manager.getChildAt(0);
            // A list with no children counts as at top.
            return (first == null || (recyclerView.getChildAdapterPosition(first) == 0 && first.getTop() >= recyclerView.getTop()));
        } else {
            return false;
        }
    }

    /**
     * Exactly one of the two layouts is visible; isWeekViewVisible reads this back and the select
     * callbacks use it to ignore the hidden layout.
     */
    private void setWeekViewVisible(boolean visible) {
        if (visible) {
            weekLayout.setVisibility(VISIBLE);
            monthLayout.setVisibility(INVISIBLE);
        } else {
            weekLayout.setVisibility(INVISIBLE);
            monthLayout.setVisibility(VISIBLE);
        }
    }

    public boolean isWeekViewVisible() {
        return weekLayout.getVisibility() == VISIBLE;
    }

    /**
     * Returns true only for ACTION_MOVE events that pass the tests below. It also records the down
     * point and the last coordinates that handleDragTouch relies on.
     */
    public boolean shouldInterceptDrag(MotionEvent event) {
        int currentY = (int) event.getY();
        int currentX = (int) event.getX();
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = currentY;
                bottomLayout.getGlobalVisibleRect(bottomRect);
                // Both values are in screen coordinates; a touch above the bottom layout's top
                // plus the divider height counts as inside the band.
                boolean inDivider = event.getRawY() <= bottomRect.top + dividerHeight;
                startedOnDivider = !inDivider;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = currentY - prevY;
                int deltaX = currentX - lastX;

                // Passes once the finger is more than 10 pixels from the down point, or after an
                // earlier move was intercepted.
                boolean cond1 = dragging || Math.abs(currentY - downY) > 10;
                // Three cases. Month view with a touch begun below the band that has moved far
                // enough. Week view moving down far enough while the list is at its top or the
                // touch began on or above the band. Month view with a touch begun on or above the
                // band moving up with a vertical step over three times the horizontal one, e.g. dy
                // -10 and dx 2.
                result = (!isWeekViewVisible() && startedOnDivider && cond1) ||
                        (
                                (isWeekViewVisible() && deltaY > 0 && cond1) &&
                                        (isRemindListAtTop() || !startedOnDivider)
                        ) ||
                        (
                                (!isWeekViewVisible() && !startedOnDivider) &&
                                        deltaY < 0 && Math.abs(deltaY) > 3 * Math.abs(deltaX)
                        );
                if (result) dragging = true;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                result = false;
                startedOnDivider = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
        }

        // Stored for every action, so the next event's deltas, including handleDragTouch's move
        // delta, start from here.
        lastTouchY = currentY;
        lastX = (int) event.getX();
        prevY = (int) event.getY();
        return result;
    }

    /**
     * Redraws the today marker on both current pages; if the stored day is no longer today,
     * selects the new date, which also notifies the outer listener.
     */
    public void refresh() {
        monthLayout.refreshCurrentPage();
        weekLayout.refreshCurrentPage();
        if (!DateUtils.isToday(today.getTimeInMillis())) {
            today = Calendar.getInstance();
            setSelectDate(today);
        }
    }

    /**
     * Moves update the margin and the grid scroll in steps, and a release animates to the
     * collapsed or expanded end. Returns false while locked and for moves or releases under the
     * touch slop.
     */
    public boolean handleDragTouch(MotionEvent event) {
        int currentY = (int) event.getY();
        boolean consumeYMove = false;

        if (isScrollLocked()) {
            return consumeYMove;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Measured from the down point stored by shouldInterceptDrag, not from the last
                // move.
                int totalDeltaY = currentY - downY;
                if (Math.abs(totalDeltaY) < ViewConfiguration.getTouchSlop()) {
                    return false;
                }
                MarginLayoutParams lp = (MarginLayoutParams) bottomLayout.getLayoutParams();
                int current = lp.topMargin;
                // A downward release when fully expanded, or an upward one when collapsed, only
                // realigns the grid scroll and starts no animation.
                if (totalDeltaY > 0 && getCurrentBottomMarginTop() == getBottomLayoutMaxBottomMarginTop()) {
                    monthLayout.scrollTo(0, 0);
                    return false;
                }

                if (totalDeltaY < 0 && getCurrentBottomMarginTop() == getMinBottomMarginTop()) {
                    monthLayout.scrollTo(0, getMonthMaxScrollY());
                    return false;
                }

                int finalMargin;
                int deltaScrollY;

                // Collapses on downward releases up to 50 pixels and upward releases of 50 or
                // more; longer downward and shorter upward releases expand. For example +30 and
                // -60 collapse, while +80 and -20 expand.
                if (totalDeltaY <= snapThreshold && (totalDeltaY >= 0 || totalDeltaY <= -snapThreshold)) {
                    // Scroll still needed to bring the selected row to the top, e.g. 150 when
                    // going from scrollY 50 to 200.
                    deltaScrollY = getMonthMaxScrollY() - monthLayout.getScrollY();
                    finalMargin = dayHeight;
                } else {
                    // Already fully expanded with the grid at its top: no animation is
                    // started.
                    if (monthLayout.getScrollY() == 0 && current == getBottomLayoutMaxBottomMarginTop()) {
                        consumeYMove = true;
                        break;
                    }

                    deltaScrollY = -monthLayout.getScrollY();
                    finalMargin = getBottomLayoutMaxBottomMarginTop();
                }

                // Distance left to travel; the animator runs from current to current plus this,
                // which is finalMargin.
                int topMargin = finalMargin - current;
                // The grid scroll runs on MonthLayout's Scroller at the same time as the margin
                // animator below.
                monthLayout.startScrollBy(deltaScrollY);
                ValueAnimator animator = ValueAnimator.ofInt(current, topMargin + current);
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateExpInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int offset = (int) animation.getAnimatedValue();
                        MarginLayoutParams lp = (MarginLayoutParams) bottomLayout.getLayoutParams();
                        lp.setMargins(0, offset, 0, 0);
                        bottomLayout.setLayoutParams(lp);
                        // The strip shows only on a frame whose margin is exactly one row, so it
                        // appears at the end of a collapse and the grid stays visible in between.
                        if (offset == dayHeight) {
                            setWeekViewVisible(true);
                        } else {
                            setWeekViewVisible(false);
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                animator.start();
                consumeYMove = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = currentY - lastTouchY;
                // Returning here skips the lastTouchY update, so small moves add up until they
                // pass the slop.
                if (Math.abs(deltaY) < ViewConfiguration.getTouchSlop()) {
                    return false;
                }
                // Spreads the step over the five rows between the two ends, truncated toward zero.
                // With deltaY 27 and the selected date in week 3: margin 5, scrollOffset 15,
                // marginOffset 25.
                double fineDelta = deltaY * 1.0 / (getCurrentWeekCount() - 1);
                int margin = (int) fineDelta;
                int scrollOffset = getSelectWeekIndex() * margin;
                int marginOffset = (getCurrentWeekCount() - 1) * margin;
                if (margin > 0) {
                    // Dragging down scrolls the grid toward 0 without passing it; scrollY 10 with
                    // an offset of 15 scrolls by 10.
                    if (monthLayout.getScrollY() > 0) {
                        if (monthLayout.getScrollY() < scrollOffset) {
                            scrollOffset = monthLayout.getScrollY();
                        }
                        monthLayout.scrollBy(0, -scrollOffset);
                    }
                } else if (margin < 0) {
                    // Dragging up scrolls the grid toward the selected row, capped at
                    // getMonthMaxScrollY.
                    if (monthLayout.getScrollY() < getMonthMaxScrollY()) {
                        if (getMonthMaxScrollY() - monthLayout.getScrollY() < -scrollOffset) {
                            scrollOffset = monthLayout.getScrollY() - getMonthMaxScrollY();
                        }
                        monthLayout.scrollBy(0, -scrollOffset);
                    }
                } else {
                    // A step under five pixels truncates to zero; it is consumed and moves
                    // nothing.
                    consumeYMove = true;
                    break;
                }
                adjustBottomMargin(marginOffset);
                consumeYMove = true;
                break;
            case MotionEvent.ACTION_DOWN:
            // Down and other actions are consumed so that the following moves arrive here.
            default:
                consumeYMove = true;
                break;
        }
        lastTouchY = currentY;
        return consumeYMove;
    }

    public void refreshTheme() {
        applyTheme();
        weekLayout.refreshAdjacentPages();
        monthLayout.refreshAdjacentPages();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        applyTheme();
    }

    public void setOnSelectListener(OnDateChangeListener listener) {
        selectListener = listener;
    }

    /**
     * Pushes the date into both layouts, then notifies the outer listener from here.
     */
    public void setSelectDate(Calendar date) {
        monthLayout.setSelectDate(date);
        weekLayout.setSelectDate(date);
        if (selectListener != null) {
            selectListener.onDateSelected(date);
        }
    }

    /**
     * 粘性流体式的减速插值器
     */
    static class DecelerateExpInterpolator implements Interpolator {

        /**
         * Scales the curve so that input 1 maps to output 1.
         */
        private static final float normalizer = 1.0f / exponentialCurve(1.0f);
        /**
         * Comes out at or very near zero, since normalizer times the curve at 1 is 1.
         */
        private static final float offset = 1.0f - normalizer * exponentialCurve(1.0f);

        /**
         * Stretches the input by 8; the first branch covers stretched values below 1 and the
         * second flattens toward a limit, so most of the motion happens early.
         */
        private static float exponentialCurve(float x) {
            x *= 8.0f;
            if (x < 1.0f) {
                return x - (1.0f - (float) Math.exp(-x));
            } else {
                return 0.36787945f + 0.63212055f * (1.0f - (float) Math.exp(1.0f - x));
            }
        }

        @Override
        public float getInterpolation(float x) {
            // Input 0 stays 0; positive outputs get the offset added.
            float offsetX = normalizer * exponentialCurve(x);
            if (offsetX > 0.0f) {
                return offsetX + offset;
            } else {
                return offsetX;
            }
        }
    }
}
