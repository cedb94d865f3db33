/*
 * Handles the group read on the signed-in path. It sorts the groups by date, removes any group
 * whose id matches the user id, ignoring case, and then starts two independent steps. The
 * remaining ids go to a query whose answer ReadExistCallback receives, while the filtered list is
 * posted as a GroupSyncRunnable. Nothing here orders the two results.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class GroupSyncCallback extends NoteServiceClient.ClientCallbackAdapter<List<NoteGroup>> {
    final GroupFragment fragment;
    final boolean refresh;
    final String token;
    final String userId;

    GroupSyncCallback(GroupFragment groupFragment, String userId, boolean refresh, String token) {
        this.fragment = groupFragment;
        this.userId = userId;
        this.refresh = refresh;
        this.token = token;
    }

    @Override
    public void onDeliverData(final List<NoteGroup> groups) {
        Collections.sort(groups, new GroupDateComparator());

        // Drop the group whose id equals the user id and collect the remaining ids
        final List<String> groupIds = new ArrayList<>();
        Iterator<NoteGroup> it = groups.iterator();
        while (it.hasNext()) {
            NoteGroup group = it.next();
            // Removing through the iterator keeps the loop valid while the list shrinks; userId
            // must be non-null here.
            if (userId.equalsIgnoreCase(group.getId())) {
                it.remove();
            } else {
                groupIds.add(group.getId());
            }
        }

        fragment.noteServiceClient.readIsExistNoteByUserIdWithGroupNoExist(userId, groupIds,
                new ReadExistCallback(this));

        EventCenter.getInstance().post(new GroupSyncRunnable(this, groups));
    }
}
