/*
 * Shows weeks as a ViewPager of 2000 positions centred on 1000 for the current week, reusing three
 * 7-column grids by position modulo 3. Positions other than 1000 map to the Sunday of the week
 * that many weeks away. setSelectDate finds its position from CalendarUtils.countSundays. A page
 * change refreshes the today marker once the pager is idle and reports the date already selected
 * on that page's grid.
 */
package cn.norvavio.note.base.calendar;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekLayout extends FrameLayout {

    private BaseViewPager pager;
    private OnDateChangeListener selectListener;
    /**
     * Holds three grids after setupPager; positions share them by modulo.
     */
    ArrayList<RecyclerView> pages = new ArrayList<>();

    public WeekLayout(Context context) {
        this(context, null);
    }

    public WeekLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, LayoutRes.caldendar_week_layout, this);
    }

    /**
     * Same mapping as the month pager: 999 gives 2, 1000 gives 0, 1001 gives 1, 1002 gives 2.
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
     * index is a pager position; that page's grid redraws its today marker.
     */
    private void refreshPage(int index) {
        WeekPagerAdapter adpater = (WeekPagerAdapter) pager.getAdapter();
        RecyclerView view = adpater.getPageView(index);
        WeekAdapter monthAdapter = (WeekAdapter) view.getAdapter();
        monthAdapter.refreshToday();
    }

    private void setupPager() {
        for (int i = 0; i < 3; i++) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
            recyclerView.setAdapter(new WeekAdapter(recyclerView));
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
            pages.add(recyclerView);
        }
        WeekPagerAdapter adapter = new WeekPagerAdapter();
        pager.setAdapter(adapter);
        // Starting in the middle leaves about 1000 weeks each way.
        pager.setCurrentItem(1000);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int scrollState;
            private boolean pendingRefresh;

            @Override
            public void onPageSelected(int position) {
                // Refreshes right away when idle; otherwise waits for the pager to settle.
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
        // Keeps the current page and one on each side, matching the three grids.
        pager.setOffscreenPageLimit(1);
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
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (BaseViewPager) findViewById(IdRes.view_pager);
        setupPager();
    }

    public void setOnSelectListener(OnDateChangeListener listener) {
        selectListener = listener;
        for (RecyclerView v : pages) {
            WeekAdapter adapter = (WeekAdapter) v.getAdapter();
            adapter.setOnDateChangeListener(listener);
        }
    }

    public void setSelectDate(Calendar calendar) {
        Calendar current = Calendar.getInstance();
        // Position is 1000 plus the count CalendarUtils.countSundays gives for the date and now.
        int offset = CalendarUtils.countSundays(calendar, current);
        int position = 1000 + offset;
        if (position != pager.getCurrentItem()) {
            pager.setCurrentItem(position, false);
        }
        // Sets the date on the grid bound to that position after the jump without animation.
        RecyclerView page = getPageForPosition(position);
        WeekAdapter adapter = (WeekAdapter) page.getAdapter();
        adapter.setSelectedDate(calendar);
    }

    private class WeekPagerAdapter extends PagerAdapter {

        private int lastPosition;

        @Override
        public int getCount() {
            return 2000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView pageView = getPageView(position);
            WeekAdapter monthAdapter = (WeekAdapter) pageView.getAdapter();
            Calendar selected = monthAdapter.getSelectedDate();
            Calendar calendar = calendarForPosition(position);
            // Rebinds the reused grid only when its selected day differs from this position's
            // date.
            if (selected.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH) ||
                    selected.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                    selected.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                monthAdapter.setSelectedDate(calendar);
            }
            // destroyItem removes nothing, so a grid is added to the container only once.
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
            // Runs once per page change; lastPosition starts at 0, which differs from the start
            // position 1000.
            if (lastPosition == position) {
                return;
            }
            lastPosition = position;
            RecyclerView pageView = getPageView(position);
            WeekAdapter monthAdapter = (WeekAdapter) pageView.getAdapter();
            if (selectListener != null) {
                // Reports the grid's current selected date rather than recomputing a date from the
                // position.
                selectListener.onDateSelected(monthAdapter.getSelectedDate());
            }
        }

        private RecyclerView getPageView(int position) {
            return getPageForPosition(position);
        }

        private Calendar calendarForPosition(int position) {
            int offset = position - 1000;
            Calendar date = Calendar.getInstance();
            if (offset != 0) {
                // Moves by whole weeks, then sets the day to Sunday within that week; position
                // 1000 keeps the current date and time.
                date.add(Calendar.WEEK_OF_MONTH, offset);
                date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }
            return date;
        }
    }

}
