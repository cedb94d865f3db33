/*
 * Replaces the contents of the manager's theme list with newly delivered themes, keeping the list
 * object callers already hold, then passes that list to the waiting callback.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.model.ThemeInfo;

import java.util.List;

class ApplyThemesTask implements Runnable {

    final OnlineThemeCallback owner;
    final List<ThemeInfo> list;

    ApplyThemesTask(OnlineThemeCallback owner, List<ThemeInfo> list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void run() {
        owner.manager.themes.clear();
        owner.manager.themes.addAll(list);
        owner.callback.onResult(owner.manager.themes);
    }
}
