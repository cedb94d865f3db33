/*
 * A TabLayout with fixed tabs that fill its width. Each tab's content is a TabItemView, and
 * selecting a tab is passed on to MainTabController. populateTabs replaces every tab, reports each
 * new view to the listener and selects the start tab.
 */
package cn.norvavio.note.main.pager;

import android.content.Context;
import com.google.android.material.tabs.TabLayout;
import android.util.AttributeSet;

import cn.norvavio.note.main.MainTabController;

public class HomeTabLayout extends TabLayout {

    public HomeTabLayout(Context context) {
        this(context, null);
    }

    public HomeTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureTabs();
    }

    private void configureTabs() {
        setTabMode(TabLayout.MODE_FIXED);
        setTabGravity(TabLayout.GRAVITY_FILL);
    }

    public void populateTabs(final MainTabController tabController, TabCreatedListener listener,
            int startTabIndex) {
        // Only selection is passed on; reselecting or unselecting a tab does nothing.
        setOnTabSelectedListener(new OnTabSelectedListener() {

            @Override
            public void onTabUnselected(Tab tab) {

            }

            @Override
            public void onTabReselected(Tab tab) {

            }

            @Override
            public void onTabSelected(Tab tab) {
                tabController.selectTab(tab.getPosition());
            }
        });

        // create tab contents
        removeAllTabs();
        int count = tabController.getTabCount();
        for (int i = 0; i < count; i++) {
            Tab tab = newTab();
            // Adding with setSelected false stops the first tab added to an empty layout from
            // being selected automatically, so only startTabIndex gets selected.
            addTab(tab, false);
            TabItemView tabItemView = new TabItemView(getContext());
            tab.setCustomView(tabItemView);
            listener.onCreateTab(i, tabItemView);
            if (i == startTabIndex) {
                tab.select();
            }
        }
        // The controller is told the start tab here as well, outside the tab loop.
        tabController.selectTab(startTabIndex);
    }

    public interface TabCreatedListener {

        void onCreateTab(int position, TabItemView itemView);
    }

    /**
     * getTabAt returns null for an index out of range, so the index must be a valid tab position.
     */
    public void setSelectTab(int index) {
        getTabAt(index).select();
    }
}
