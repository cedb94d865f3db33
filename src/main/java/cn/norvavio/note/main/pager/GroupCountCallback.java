/*
 * First step of deleting a group: it receives the number of notes in the group and deletes the
 * group only when that number is not above zero. For a group that still holds notes, it posts a
 * toast through EventCenter and stops. Its controller and group fields are read later by
 * DeleteGroupCallback.
 */
package cn.norvavio.note.main.pager;

import cn.norvavio.note.R;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class GroupCountCallback extends NoteServiceClient.ClientCallbackAdapter<Integer> {

    final EditGroupController controller;
    final String groupId;
    final NoteGroup group;

    GroupCountCallback(EditGroupController controller, String groupId, NoteGroup group) {
        this.controller = controller;
        this.groupId = groupId;
        this.group = group;
    }

    @Override
    public void onDeliverData(Integer cnt) {
        if (cnt > 0) {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(R.string.group_cannot_delete);
                }
            });
            return;
        }
        // The delete is issued through the controller's service client, and this callback is
        // passed on so the next step can reach the controller and the group.
        controller.serviceClient.deleteGroup(groupId, new DeleteGroupCallback(this));
    }
}
