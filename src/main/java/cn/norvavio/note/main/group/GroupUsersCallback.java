/*
 * First step of loading the default group: receives every group and collects their ids, except one
 * equal to the user id ignoring case. It then asks the service for that user's notes whose group
 * is not in the list and hands the result to GroupNotesCallback.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.List;

class GroupUsersCallback extends NoteServiceClient.ClientCallbackAdapter<List<NoteGroup>> {
    final GroupNoteFragment fragment;
    final String userId;
    final String userName;

    GroupUsersCallback(GroupNoteFragment fragment, String userId, String userName) {
        this.fragment = fragment;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public void onDeliverData(List<NoteGroup> groups) {
        List<String> groupIds = new ArrayList<>();
        for (NoteGroup group : groups) {
            if (userId.equalsIgnoreCase(group.getId())) {
                continue;
            }

            groupIds.add(group.getId());
        }

        fragment.serviceClient.readNoteByUserIdWithGroupNoExist(userId,
                groupIds, new GroupNotesCallback(this));
    }
}
