/*
 * Receives the outcome of an online theme read and posts a task to the event center instead of
 * acting on it directly. It posts ApplyThemesTask when data arrives and NotifyErrorTask on an
 * error. Both tasks read this object's manager and callback fields.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.List;

class OnlineThemeCallback extends NoteServiceClient.ClientCallbackAdapter<List<ThemeInfo>> {

    final Callback<List<ThemeInfo>> callback;
    final ThemeManager2 manager;

    OnlineThemeCallback(ThemeManager2 manager, Callback<List<ThemeInfo>> callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onDeliverData(List<ThemeInfo> list) {
        EventCenter.getInstance().post(new ApplyThemesTask(this, list));
    }

   @Override
    public void onError(int errorCode, String errorMsg) {
        // The error code and message are dropped, so the caller only receives null.
        EventCenter.getInstance().post(new NotifyErrorTask(this));
    }
}
