/*
 * Bottom area of the home screen holding three bars that take turns: the tab layout, the note-list
 * edit toolbar and the group edit bar. init must be called after the children are inflated,
 * because it looks them up by id, and before the other methods, which otherwise use null fields.
 * showEditGroup and showNoteList slide the tabs away and bring in one bar, while hidePanels hides
 * both bars and slides the tabs back.
 */
package cn.norvavio.note.main.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvavio.note.R;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.main.MainTabController;
import cn.norvavio.note.main.TabNames;

public class HomeBottomPanel extends FrameLayout {

    private HomeTabLayout tabLayout;
    private HomeEditToolbar noteListPanel;
    private EditGroupController editGroupPanel;
    private int tabHeight;

    public HomeBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getTabView(int tabIndex) {
        return tabLayout.getTabAt(tabIndex).getCustomView();
    }

    public void refreshTheme() {
        noteListPanel.reset();
        editGroupPanel.refreshTheme();
    }

    public void init(MainTabController tabController) {
        // The tab height is the slide distance for the tab layout.
        tabHeight = getResources().getDimensionPixelOffset(R.dimen.main_tab_layout_height);

        // iniit tab
        tabLayout = (HomeTabLayout) findViewById(R.id.page_tab);
        // Tab 0 is selected first, and each tab's image is saved by its position through TabNames.
        tabLayout.populateTabs(tabController, new HomeTabLayout.TabCreatedListener() {
            @Override
            public void onCreateTab(int position, TabItemView tiv) {
                TabNames.saveTabImage(position, tiv.getImage());
            }
        }, 0);

        // init notelist tool bar
        noteListPanel = new HomeEditToolbar(this);
        noteListPanel.bindViews(this);

        // init edit group panel
        editGroupPanel = new EditGroupController(this);
        editGroupPanel.init(this);
    }

    public void showEditGroup(EditGroupController.EditGroupListener listener) {
        noteListPanel.hideTab();
        editGroupPanel.showPanel(listener);
        // The tabs slide by a negative distance, while the edit bars in EditGroupController use a
        // positive one.
        AnimationUtil.slideVertically(tabLayout, -tabHeight, false);
    }

    public void showNoteList(HomeEditToolbar.PagerPage page) {
        editGroupPanel.hidePanel();
        noteListPanel.setHost(page);
        AnimationUtil.slideVertically(tabLayout, -tabHeight, false);
    }

    public void hidePanels() {
        noteListPanel.hideTab();
        editGroupPanel.hidePanel();
        AnimationUtil.slideVertically(tabLayout, -tabHeight, true);
    }

    /**
     * Passes the number of selected notes to the toolbar so it can update its buttons.
     */
    public void selectNoteGroup(int noteCount) {
        noteListPanel.updateButtons(noteCount);
    }

    public void setSelectTab(int index){
        tabLayout.setSelectTab(index);
    }
}
