/*
 * Shows months as a ViewPager of 2000 positions, with 1000 standing for the current month and each
 * step one month. Only three 7-column RecyclerView grids exist, and positions reuse them by modulo
 * 3. instantiateItem rebinds a grid to its position's month, destroyItem leaves views attached,
 * and the offscreen limit of 1 keeps the three needed pages alive. CalendarView scrolls the whole
 * layout vertically through a Scroller and clips its drawing to a height. A page change refreshes
 * the today marker once the pager is idle and reports the page's date to the select listener.
 */
package cn.norvavio.note.base.calendar;

import android.content.Context;
import android.graphics.Canvas;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.norvavio.note.base.DimenRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthLayout extends FrameLayout {

    private BaseViewPager pager;
    private OnDateChangeListener selectListener;
    /**
     * Holds three grids after setupPager; positions share them by modulo.
     */
    ArrayList<RecyclerView> pages = new ArrayList<>();
    // 绘制时的裁剪高度，-1 表示不裁剪
    private int clipHeight = -1;
    /**
     * Animates this layout's scrollY for startScrollBy; computeScroll applies each step.
     */
    private Scroller scroller;

    public MonthLayout(Context context) {
        this(context, null);
    }

    public MonthLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        inflate(context, LayoutRes.calendar_month_layout, this);
    }

    /**
     * Maps a position to a grid relative to 1000: 1000 gives 0, 1001 gives 1, 1002 gives 2 and
     * 1003 gives 0 again. 999 gives -1 % 3 = -1, corrected to 2, so neighbouring positions always
     * get different grids.
     */
    private RecyclerView getPageForPosition(int position) {
        position = position - 1000;
        int index = position % pages.size();
        if (index < 0) {
            index = (index + pages.size()) % pages.size();
        }
        return pages.get(index);
    }

    /**
     * index is a pager position; that page's adapter redraws its today marker.
     */
    private void refreshPage(int index) {
        MonthPagerAdapter adpater = (MonthPagerAdapter) pager.getAdapter();
        RecyclerView view = adpater.getPageView(index);
        MonthAdapter monthAdapter = (MonthAdapter) view.getAdapter();
        monthAdapter.refreshToday();
    }

    private void setupPager() {
        int padding = getResources().getDimensionPixelOffset(DimenRes.calendar_padding);
        for (int i = 0; i < 3; i++) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
            recyclerView.setAdapter(new MonthAdapter(recyclerView));
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
            recyclerView.setPadding(padding, 0, padding, 0);
            pages.add(recyclerView);
        }
        MonthPagerAdapter adapter = new MonthPagerAdapter();
        pager.setAdapter(adapter);
        // Starting in the middle leaves about 1000 months to page in each direction.
        pager.setCurrentItem(1000);
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int scrollState;
            private boolean pendingRefresh;

            @Override
            public void onPageSelected(int position) {
                // Refreshes at once if the page changed while idle; during a swipe the refresh
                // waits until the state returns to idle.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    refreshCurrentPage();
                } else {
                    pendingRefresh = true;
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (scrollState == ViewPager.SCROLL_STATE_IDLE && pendingRefresh) {
                    refreshCurrentPage();
                    pendingRefresh = false;
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    public void startScrollBy(int y) {
        // Scrolls by y pixels from the current scrollY over the Scroller's default duration;
        // postInvalidate starts the computeScroll loop.
        scroller.startScroll(0, getScrollY(), 0, y);
        postInvalidate();
    }

    public boolean isScrollFinished() {
        return scroller.isFinished();
    }

    public void refreshCurrentPage() {
        int index = pager.getCurrentItem();
        refreshPage(index);
    }

    public void refreshAdjacentPages() {
        int index = pager.getCurrentItem();
        refreshPage(index);
        refreshPage(index - 1);
        refreshPage(index + 1);
    }

    @Override
    public void computeScroll() {
        // Applies one Scroller step per frame and asks for another frame until the scroll ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The clip is in scrolled canvas coordinates, which is why CalendarView passes margin plus
        // scrollY.
        if (-1 != clipHeight) {
            canvas.clipRect(0, 0, getWidth(), clipHeight);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (BaseViewPager) findViewById(IdRes.view_pager);
        setupPager();
    }

    public void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
        invalidate();
    }

    public void setOnSelectListener(OnDateChangeListener listener) {
        selectListener = listener;
        // The listener goes to every grid's adapter and is also kept for page-change reports in
        // setPrimaryItem.
        for (RecyclerView v : pages) {
            MonthAdapter adapter = (MonthAdapter) v.getAdapter();
            adapter.setOnDateChangeListener(listener);
        }
    }

    public void setSelectDate(Calendar calendar) {
        Calendar current = Calendar.getInstance();
        // Position is 1000 plus the offset CalendarUtils.monthsBetween gives for the date and now.
        int offset = CalendarUtils.monthsBetween(calendar, current);
        int position = 1000 + offset;
        if (position != pager.getCurrentItem()) {
            pager.setCurrentItem(position, false);
        }
        // Sets the date on the grid bound to that position after the jump without animation.
        RecyclerView page = getPageForPosition(position);
        MonthAdapter adapter = (MonthAdapter) page.getAdapter();
        adapter.setSelectedDate(calendar);
    }

    public void setViewPagerBackgroundColor(int color) {
        pager.setBackgroundColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Once hidden, the running scroll is stopped on a later message-loop pass, which frees
        // CalendarView's Scroller-based drag lock.
        if (visibility == INVISIBLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    scroller.forceFinished(true);
                }
            });
        }
    }

    private class MonthPagerAdapter extends PagerAdapter {

        private int lastPosition;

        @Override
        public int getCount() {
            // Gives 1000 pages on each side of the start.
            return 2000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView pageView = getPageView(position);
            MonthAdapter monthAdapter = (MonthAdapter) pageView.getAdapter();
            Calendar selected = monthAdapter.getSelectedDate();
            Calendar calendar = calendarForPosition(position);
            // Rebinds the reused grid only when its selected day differs from this position's date
            // in day, month or year.
            if (selected.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH) ||
                    selected.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                    selected.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                monthAdapter.setSelectedDate(calendar);
            }
            // destroyItem removes nothing, so a grid may still be attached and is added only once.
            if (container.indexOfChild(pageView) < 0) {
                container.addView(pageView);
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this repeatedly; lastPosition makes the rest run once per page
            // change. It starts at 0, which never equals the start position 1000.
            if (lastPosition == position) {
                return;
            }
            lastPosition = position;
            RecyclerView pageView = (RecyclerView) object;
            MonthAdapter monthAdapter = (MonthAdapter) pageView.getAdapter();
            Calendar selected = monthAdapter.getSelectedDate();
            Calendar calendar = calendarForPosition(position);
            if (selected.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH) ||
                    selected.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                    selected.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                monthAdapter.setSelectedDate(calendar);
            }
            if (selectListener != null) {
                // Reports the page's own date: the 1st of the month after a swipe, or the current
                // date at position 1000.
                selectListener.onDateSelected(calendar);
            }
        }

        private RecyclerView getPageView(int position) {
            return getPageForPosition(position);
        }

        private Calendar calendarForPosition(int position) {
            // Position 1000 yields the current date and time; any other position moves that many
            // months and sets the day to the 1st, so 1002 gives the 1st of the month two ahead.
            int offset = position - 1000;
            Calendar date = Calendar.getInstance();
            if (offset != 0) {
                date.add(Calendar.MONTH, offset);
                date.set(Calendar.DAY_OF_MONTH, 1);
            }
            return date;
        }
    }
}
