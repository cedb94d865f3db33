/*
 * Shows word and character counts for the whole note and for the current selection on two
 * swipeable pages. onCreate finds the pager and indicator views, loadTexts gathers both texts from
 * the NoteCore, and initPages builds one PageItem per text and hands them to
 * StatisticPagerAdapter. Texts of at most 10000 chars are counted at once. Longer ones keep a null
 * counter until their page is selected; onPageSelected then starts a LoadStatisticTask, which
 * counts in the background and has the adapter rebind the pages. Each PageItem is shared by the
 * dialog, the adapter and the task that fills in its counter.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StatisticDialog extends OkCancelDialog implements StatisticPagerAdapter.PageListener {

    private NoteCore source;
    private String allText;
    private String selectionText;

    private View contentView3;
    private ViewPager pager;
    private StatisticPagerAdapter adapter;
    private List<PageItem> pages;
    private ImageView firstCircle;
    private ImageView secondCircle;

    /**
     * Text to count, its inflated page view and its counts; counter stays null until counting has
     * finished, and the adapter leaves such a page's progress bar as it is.
     */
    public class PageItem {
        String text;
        View view;
        CharCounter counter;

        public PageItem(String text, View view, CharCounter counter) {
            this.text = text;
            this.view = view;
            this.counter = counter;
        }
    }

    /**
     * Counts one page off the main thread. It holds the adapter only through a weak reference, and
     * onPostExecute skips the rebind once that reference has been cleared.
     */
    private static class LoadStatisticTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<StatisticPagerAdapter> pageRef;
        private PageItem pageItem;

        public LoadStatisticTask(StatisticPagerAdapter page, PageItem pageItem) {
            this.pageRef = new WeakReference<StatisticPagerAdapter>(page);
            this.pageItem = pageItem;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the result straight into the shared PageItem; the page views are touched only
            // later, on the main thread, in onPostExecute.
            pageItem.counter = new CharCounter(pageItem.text);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pageRef.get() != null) {
                // Rebinding every page hides the progress bars of counted pages and fills their
                // counts; notifyDataSetChanged then rebuilds the current page through
                // getItemPosition.
                pageRef.get().bindAllCounts();
                pageRef.get().notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
            // When the current page is not already showing progress, schedules its progress bar to
            // appear 100 ms later.
            if (pageRef.get() != null && !pageRef.get().isLoading()) {
                EventCenter.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageRef.get().showCurrentProgress();
                        pageRef.get().notifyDataSetChanged();
                    }
                }, 100);
            }
        }
    };

    public StatisticDialog(Context context, NoteCore source) {
        super(context);

        this.source = source;

        // Width is the screen width less one margin on each side, e.g. 1080 px with a 48 px margin
        // gives 984 px; the height is a fixed dimension resource.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.dialog_item_margin);
        lp.width = DisplayUtil.getScreenWidth(context) - 2 * margin;
        lp.height = context.getResources().getDimensionPixelOffset(R.dimen.note_edit_bottom_statistic_dialog_height);
        window.setAttributes(lp);
        setWindowHeight(lp.height);
    }

    /**
     * Needs both texts and the pager and indicator views in place, since setListener at its end
     * immediately calls onPageSelected.
     */
    private void initPages() {
        pages = new ArrayList<PageItem>();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View firstPageView = inflater.inflate(R.layout.note_edit_statistic_dailog_item, null);
        TextView topView0 = ((TextView) firstPageView.findViewById(R.id.note_edit_dialog_item_name_tv));
        topView0.setText(getContext().getText(R.string.note_edit_statistic_all_region));
        PageItem pageItem0 = new PageItem(allText, firstPageView, null);

        // Texts of at most 10000 chars are counted synchronously here; longer ones are counted by
        // LoadStatisticTask when their page is selected.
        if (pageItem0.text.length() <= 10000) {
            pageItem0.counter = new CharCounter(pageItem0.text);
        }

        View secondPageView = inflater.inflate(R.layout.note_edit_statistic_dailog_item, null);
        TextView topView1 = ((TextView) secondPageView.findViewById(R.id.note_edit_dialog_item_name_tv));
        topView1.setText(getContext().getText(R.string.note_edit_statistic_selection));
        PageItem pageItem1 = new PageItem(selectionText, secondPageView, null);

        if (pageItem1.text.length() <= 10000) {
            pageItem1.counter = new CharCounter(pageItem1.text);
        }

        pages.add(pageItem0);
        pages.add(pageItem1);

        adapter = new StatisticPagerAdapter(pages);
        pager.setAdapter(adapter);
        // adapter.new ties the listener to this adapter instance, so it reads and updates that
        // adapter's currentPosition and listener.
        pager.addOnPageChangeListener(adapter.new PageChangeListener());

        // Opens on the selection page only when some text is selected, otherwise on the whole-note
        // page.
        int pageIndex = (selectionText == null || selectionText.isEmpty() || selectionText.equals("")) ? 0 : 1;
        pager.setCurrentItem(pageIndex);
        // Also reports the starting page at once, which sets the indicator dots and starts
        // background counting if that page has no counter yet.
        adapter.setListener(this, pageIndex);
    }

    private void loadTexts() {
        // Only paragraphs whose content type is 0 are joined, each followed by "\n", so allText is
        // never null and ends with a line break when it is not empty.
        List<KParagraph> paragraphs = source.getParagraphs();

        StringBuilder sb = new StringBuilder("");

        for (KParagraph paragraph : paragraphs) {
            if (paragraph.getContent().getType() == 0) {
                sb.append(paragraph.getText() + "\n");
            }
        }
        allText = sb.toString();
        selectionText = source.getSelection().getContent();
        // A null selection becomes an empty string, so initPages can read its length and the
        // opening page falls back to 0.
        if (selectionText == null) {
            selectionText = "";
        }
    }


    /**
     * Marks the dot of the shown page as selected and starts counting for it if its counter is
     * still null; a page that already has a counter is not counted again.
     */
    @Override
    public void onPageSelected(int pageIndex) {
        if (pageIndex == 0) {
            firstCircle.setSelected(true);
            secondCircle.setSelected(false);
        }
        else {
            firstCircle.setSelected(false);
            secondCircle.setSelected(true);
        }
        if (pages.get(pageIndex).counter == null) {
            // 后台统计，100ms后显示加载进度
            new LoadStatisticTask(adapter, pages.get(pageIndex)).execute();
        }
    }

    /**
     * onCreate looks up its views inside the view returned here, so this must already have been
     * called by then.
     */
    @Override
    protected View createContentView() {
        contentView3= LayoutInflater.from(getContext()).inflate(R.layout.note_edit_statistic_dailog, null);
        return contentView3;
    }

    /**
     * Clears the adapter's listener first, so later pager callbacks no longer reach this dialog.
     */
    @Override
    public void dismiss() {
        adapter.clearListener();
        super.dismiss();
    }

    /**
     * loadTexts must come before initPages, which reads allText and selectionText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = (ViewPager) contentView3.findViewById(R.id.note_edit_statistic_viewpaper);
        firstCircle = (ImageView) contentView3.findViewById(R.id.note_edit_statistic_first_circle);
        secondCircle = (ImageView) contentView3.findViewById(R.id.note_edit_statistic_second_circle);
        loadTexts();
        initPages();
    }

    @Override
    public void show() {
        super.show();
    }
}
