/*
 * Receives the Boolean from readIsExistNoteByUserIdWithGroupNoExist() and posts it through
 * EventCenter to ExistResultRunnable, which uses it as the adapter's edit mode.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class ReadExistCallback extends NoteServiceClient.ClientCallbackAdapter<Boolean> {
    final GroupSyncCallback syncCallback;

    ReadExistCallback(GroupSyncCallback groupSyncCallback) {
        this.syncCallback = groupSyncCallback;
    }

    @Override
    public void onDeliverData(Boolean exist) {
        EventCenter.getInstance().post(new ExistResultRunnable(this, exist));
    }
}
