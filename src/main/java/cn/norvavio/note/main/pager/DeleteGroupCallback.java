/*
 * Handles the result of deleting a group, and reuses the controller and group held by the
 * GroupCountCallback that started the delete. On failure it only refreshes the group list. On
 * success it hands the group to onGroupDeleted and records a statistics event.
 */
package cn.norvavio.note.main.pager;

import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class DeleteGroupCallback extends NoteServiceClient.ClientCallbackAdapter {

    final GroupCountCallback countCallback;

    DeleteGroupCallback(GroupCountCallback callback) {
        countCallback = callback;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        countCallback.controller.refreshAfterChange();
    }

    @Override
    public void onSuccess() {
        countCallback.controller.onGroupDeleted(countCallback.group);
        countCallback.controller.reportDeleteAction();
    }
}
