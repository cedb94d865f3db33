/*
 * Operations a tabbed home screen offers: select, switch or reset tabs, count them, reach the
 * bottom panel, refresh all.
 */
package cn.norvavio.note.main;

import cn.norvavio.note.main.pager.HomeBottomPanel;

public interface MainTabController {
    public void selectTab(int index);

    public int getTabCount();

    public void switchTab(int index);

    public void resetToFirstTab();

    public HomeBottomPanel getBottomPanel();

    public void refreshTabs();
}
