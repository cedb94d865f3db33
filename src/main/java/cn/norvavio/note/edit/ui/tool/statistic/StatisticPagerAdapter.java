/*
 * Pages the two statistics views, which arrive prebuilt in the PageItem list it receives. It
 * tracks the shown page in currentPosition, reports page changes to a PageListener, and fills each
 * page's count fields or progress bar from its CharCounter. notifyDataSetChanged makes
 * getItemPosition report the current page as changed, so the pager rebuilds it and instantiateItem
 * rebinds all counts.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvavio.note.R;

import java.util.List;

public class StatisticPagerAdapter extends PagerAdapter {

    /**
     * With exactly two pages, flipping currentPosition on each selection keeps it on the page now
     * shown; the index argument is not used.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean scrollCheckPending = false;

        @Override
        public void onPageSelected(int i) {
            if (listener != null) {
                currentPosition = currentPosition == 0 ? 1 : 0;
                listener.onPageSelected(currentPosition);
                scrollCheckPending = true;
            }
        }

        /**
         * After a selection, reports the same page once more when the scroll offset is within 0.05
         * of either end, e.g. 0.97, and only once per selection.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // 切换后滑动接近停止时，再通知一次当前页面
            if ((arg1 >= 0.95 || arg1 <= 0.05) && scrollCheckPending == true) {
                // The listener may have been cleared since scrollCheckPending was set.
                if (listener != null) {
                    listener.onPageSelected(currentPosition);
                }
                scrollCheckPending = false;
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    private List<StatisticDialog.PageItem> pages;
    private PageListener listener;
    private int currentPosition;

    public interface PageListener {
        public void onPageSelected(int pageIndex);
    }

    public StatisticPagerAdapter(List<StatisticDialog.PageItem> pages) {
        this.pages = pages;
        this.currentPosition = 0;
    }

    /**
     * A null counter returns before any view is touched, so a page still being counted keeps its
     * progress bar.
     */
    private void bindCounts(CharCounter counter, View page) {
        if (counter == null) return;

        View progressBar = page.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        ((TextView) page.findViewById(R.id.note_edit_dialog_item_wotd_tv)).setText(counter.getWordCount() + "");
        ((TextView) page.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).setText(counter.getTotalCharCount() + "");
        ((TextView) page.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).setText(counter.getVisibleCharCount() + "");
    }

    private void showProgress(View page) {
        View progressBar = page.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Fixed at two, so the page list must hold at least two items.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Views are tagged with their position in instantiateItem; returning POSITION_NONE for the
     * current page makes the pager remove and re-add it on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        if (currentPosition == (Integer) view.getTag()) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    /**
     * Binds every page before attaching this one, so counts finished since the last pass show up
     * as the view is added.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        bindAllCounts();
        View contentView = pages.get(position).view;
        contentView.setTag(position);
        container.addView(contentView);
        return pages.get(position).view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position).view);
    }

    /**
     * Sets the starting page and reports it to the listener right away.
     */
    public void setListener(PageListener listener, int posion) {
        this.listener = listener;
        this.currentPosition = posion;
        listener.onPageSelected(posion);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * A page counts as loading while its progress bar is visible.
     */
    public boolean isLoading() {
        return pages.get(currentPosition).view.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void bindAllCounts() {
        for(StatisticDialog.PageItem item : pages) {
            bindCounts(item.counter, item.view);
        }
    }

    public void showCurrentProgress() {
        showProgress(pages.get(currentPosition).view);
    }
}
