/*
 * Hosts four home tabs (note list, calendar reminders, groups and the me page) in one container.
 * It switches between them by adding, showing and hiding fragments in a single transaction, never
 * replacing them. Fragments are created lazily and kept in fields, so each tab keeps its state
 * across switches. currentTab records the tab to save. The bottom panel receives this activity as
 * its MainTabController, and selectTab, switchTab and refreshTabs drive showing and reloading.
 * onCreate must find the views and set up the panel before handleIntent runs, because selecting a
 * tab writes to the panel.
 */
package cn.norvavio.note.main;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.appwidget.list_widget.ListAppWidgetProvider;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.main.calendar.CalendarFragment;
import cn.norvavio.note.main.group.GroupTabFragment;
import cn.norvavio.note.main.notelist.NoteListFragment;
import cn.norvavio.note.main.pager.HomeBottomPanel;
import cn.norvavio.note.me.MeFragment;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class MainActivity extends BaseActivity implements MainTabController {
    private View rootLayout;

    private NoteListFragment noteListFragment;
    private CalendarFragment remindFragment;
    private GroupTabFragment groupFragment;
    private MeFragment meFragment;
    private HomeBottomPanel bottomPanel;

    /**
     * Index of the shown tab: 0 note list, 1 calendar, 2 groups, 3 me. It is saved across
     * recreation under SELECTED_INDEX.
     */
    private int currentTab = 0;

    // Bottom
    private View dividingLine;

    private NoteServiceClient serviceClient;

    /**
     * Applies the current theme background to the root layout and the theme's divider colour to
     * the line above the bottom panel. It runs on create and on every theme change.
     */
    private void startLoginActivity() {
        ITheme.applyBackground(rootLayout);
        dividingLine.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
    }

    /**
     * Adds a hide for the tab at index to the given transaction only if that fragment exists.
     * Unknown indexes are ignored, and nothing is committed here.
     */
    private void hideFragment(int index, FragmentTransaction transaction) {
        Log.d("main", "hide index：" + index);
        switch (index) {
            case 0:
                if (noteListFragment != null) transaction.hide(noteListFragment);
                break;
            case 1:
                if (remindFragment != null) transaction.hide(remindFragment);
                break;
            case 2:
                if (groupFragment != null) transaction.hide(groupFragment);
                break;
            case 3:
                if (meFragment != null) transaction.hide(meFragment);
                break;
            default:
                break;
        }
    }

    private void handleIntent(Intent intent) {
        // A missing TAB_INDEX defaults to 0. Tab 0 and unknown values do nothing in this method.
        currentTab = intent.getIntExtra("TAB_INDEX", 0);

        switch (currentTab) {
            case 2: {
                String groupId = intent.getStringExtra("GROUP_ID");
                String groupCName = intent.getStringExtra("GROUP_NAME");

                // Without both a group id and a name, the groups tab opens the normal way. With
                // both, a fresh GroupTabFragment is built with them as arguments and stored in the
                // field.
                if (groupId == null || groupCName == null) {
                    showFragment(currentTab);
                }
                else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    groupFragment = new GroupTabFragment();
                    Bundle args = new Bundle();
                    args.putString("GROUP_ID", groupId);
                    args.putString("GROUP_NAME", groupCName);
                    groupFragment.setArguments(args);
                    ft.add(R.id.container, groupFragment);
                    ft.show(groupFragment);

                    // Hides the other three tabs in the same transaction, so only the group page
                    // is visible after commit.
                    hideFragment(0, ft);
                    hideFragment(1, ft);
                    hideFragment(3, ft);

                    ft.commit();
                }
                // Highlights the groups tab in the bottom panel in both branches.
                setSelectedTab(currentTab);
                break;
            }
            // The calendar and me tabs are highlighted and then shown through the shared path.
            case 1:
                // fall through
            case 3:
                setSelectedTab(currentTab);
                showFragment(currentTab);
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * Builds one transaction that adds the requested fragment on first use, shows it, hides the
     * other three and commits. An index outside 0..3 commits an empty transaction.
     */
    private void showFragment(int index) {
        Log.d("main", "show index：" + index);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (index) {
            case 0: {
                if (noteListFragment == null) {
                    noteListFragment = new NoteListFragment();
                    ft.add(R.id.container, noteListFragment);
                }
                ft.show(noteListFragment);

                hideFragment(1, ft);
                hideFragment(2, ft);
                hideFragment(3, ft);
                break;
            }
            case 1: {
                if (remindFragment == null) {
                    remindFragment = new CalendarFragment();
                    ft.add(R.id.container, remindFragment);
                }
                ft.show(remindFragment);

                hideFragment(0, ft);
                hideFragment(2, ft);
                hideFragment(3, ft);
                break;
            }
            case 2: {
                if (groupFragment == null) {
                    groupFragment = new GroupTabFragment();
                    ft.add(R.id.container, groupFragment);
                }
                ft.show(groupFragment);

                hideFragment(0, ft);
                hideFragment(1, ft);
                hideFragment(3, ft);
                break;
            }
            case 3: {
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    ft.add(R.id.container, meFragment);
                }
                ft.show(meFragment);

                hideFragment(0, ft);
                hideFragment(1, ft);
                hideFragment(2, ft);
                break;
            }
        }

        ft.commit();
    }

    @Override
    protected void onThemeChanged() {
        startLoginActivity();

        // Each fragment that exists is asked to redraw or reset for the new theme.
        if (noteListFragment != null) noteListFragment.onThemeChanged();
        if (remindFragment != null) remindFragment.onThemeChanged();
        if (groupFragment != null) groupFragment.resetTabs();
        if (meFragment != null) meFragment.refreshView();

        bottomPanel.refreshTheme();
    }

    @Override
    public void selectTab(int index) {
        // Records the tab for state saving before showing it.
        currentTab = index;
        showFragment(index);

        String event = "";
        switch (index) {
            case 0:
                event = "click_tab_default";
                break;
            case 1:
                event = "click_tab_remind";
                break;
            case 3:
                event = "click_tab_me";
                break;
            case 2:
                event = "click_tab_group";
                break;
            // An index outside 0..3 records no statistics event, though showFragment has already
            // run.
            default:
                return;
        }
        Statistics.recordEvent(event);
    }

    @Override
    public int getTabCount() {
        return 4;
    }

    @Override
    public void switchTab(int index) {
        // Reloads the data of every created fragment and then only highlights index. It does not
        // show a different fragment.
        if (remindFragment != null) remindFragment.refresh();

        // An existing groups fragment refreshes itself. Otherwise, if a user is signed in, groups
        // are synced with that user's token and id through an empty callback adapter.
        if (groupFragment != null){
            groupFragment.refreshGroups();
        }else{
            //刷新自己账号的组
            if(serviceClient.isSignIn()) {
                UserInfo userInfo = serviceClient.getOnlineUser();
                String token = userInfo.getToken();
                String userId = userInfo.getId();
                serviceClient.syncGroups(token, userId, false, new NoteServiceClient.ClientCallbackAdapter<>());
            }
        }

        if (meFragment != null) meFragment.refreshUserInfo();
        if (noteListFragment != null) noteListFragment.refresh();

        setSelectedTab(index);
    }

    @Override
    public void resetToFirstTab() {

        // Through switchTab this reloads all tabs and highlights tab 0, but it does not show the
        // note list fragment itself.
        switchTab(0);
    }

    public void setSelectedTab(int index) {

        bottomPanel.setSelectTab(index);
    }

    @Override
    public HomeBottomPanel getBottomPanel() {

        return bottomPanel;
    }

    @Override
    public void refreshTabs() {

        if (noteListFragment != null) noteListFragment.refresh();
        if (remindFragment != null) remindFragment.refresh();
        if (groupFragment != null) groupFragment.refreshGroups();
        if (meFragment != null) meFragment.refreshUserInfo();
    }

    @Override
    public void onBackPressed() {
        // Each visible tab gets the first chance to consume back, and checking stops at the first
        // one that returns true. The me tab is never asked.
        if (noteListFragment != null && noteListFragment.isVisible() && noteListFragment.onBackPressed()) {
            return;
        }

        if (groupFragment != null && groupFragment.isVisible() && groupFragment.handleBackPressed()) {
            return;
        }

        if (remindFragment != null && remindFragment.isVisible() && remindFragment.handleBackPress()) {
            return;
        }

        // disable back button and move to background
        overridePendingTransition(0, R.anim.main_activity_exit);
        // Otherwise back sends the whole task to the background so the activity stays alive.
        // finish is used only when moving the task back fails.
        if (!moveTaskToBack(true)) {
            finish();
        }

        // After leaving the foreground, the list widgets are updated and old network logs are
        // checked for clearing.
        ListAppWidgetProvider.updateAll(this);
        NoteServiceClient.getInstance().checkAndClearOldNetworkLogs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        serviceClient = NoteServiceClient.getInstance();

        rootLayout = findViewById(R.id.rootlayout);

        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        bottomPanel = (HomeBottomPanel) findViewById(R.id.main_activity_bottom);
        // bottomPanel must be assigned before handleIntent, because setSelectedTab calls it.
        bottomPanel.init(this);

        dividingLine = findViewById(R.id.main_bottom_dividing_line);
        // Needs rootLayout and dividingLine to be found first.
        startLoginActivity();

        if (getIntent() != null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent only reloads tab data. Unlike onCreate, it does not read TAB_INDEX, so the
        // shown tab stays the same.
        refreshTabs();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the selected tab in the bottom panel only. The fragments are not in the saved
        // state (onSaveInstanceState skips super), as onCreate builds the tabs anew.
        currentTab = savedInstanceState.getInt("SELECTED_INDEX");
        setSelectedTab(currentTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes currentTab under the key that onRestoreInstanceState reads back.
        outState.putInt("SELECTED_INDEX", currentTab);
    }
}
