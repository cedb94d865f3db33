/*
 * Receives the outcome of the syncGroups() call started by GroupSyncRunnable and posts the
 * matching runnable through EventCenter. Success only stops the spinner, while an error also shows
 * the network tip if the spinner was on.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class SyncGroupsCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
    final GroupSyncRunnable syncRunnable;

    SyncGroupsCallback(GroupSyncRunnable groupSyncRunnable) {
        this.syncRunnable = groupSyncRunnable;
    }

    @Override
    public void onSuccess() {
        EventCenter.getInstance().post(new RefreshStopSuccessRunnable(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        EventCenter.getInstance().post(new RefreshStopErrorRunnable(this));
    }
}
