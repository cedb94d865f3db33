/*
 * Receives the locally stored themes and appends them to the list that ThemeActivity seeded with
 * its default entry. It then sorts that list and posts a ThemeListRefresher to display the themes
 * and start the online load.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.List;

class LocalThemesCallback extends NoteServiceClient.ClientCallbackAdapter<List<ThemeInfo>> {

    final ThemeActivity themeActivity;
    final List themes;

    LocalThemesCallback(ThemeActivity themeActivity, List themes) {
        this.themeActivity = themeActivity;
        this.themes = themes;
    }

    @Override
    public void onDeliverData(List<ThemeInfo> themeList) {
        themes.addAll(themeList);
        themeActivity.sortThemes(themes);

        EventCenter.getInstance().post(new ThemeListRefresher(this, themeList));
    }
}
