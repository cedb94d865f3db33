/*
 * Runnable posted by LocalThemesCallback: puts the local themes in the adapter, then merges online
 * themes into the callback's combined list.
 */
package cn.norvavio.note.theme;

import java.util.List;

class ThemeListRefresher implements Runnable {

    final LocalThemesCallback callback;
    final List list;

    ThemeListRefresher(LocalThemesCallback callback, List list) {
        this.callback = callback;
        this.list = list;
    }

    @Override
    public void run() {
        callback.themeActivity.adapter.setThemes(list);
        callback.themeActivity.loadRemoteThemes(callback.themes);
    }
}
