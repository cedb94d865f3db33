/*
 * Puts the filtered groups into the adapter. With refresh false it only stops the spinner;
 * otherwise it starts a group sync whose callback stops the spinner later.
 */
package cn.norvavio.note.main.group;

import java.util.List;

class GroupSyncRunnable implements Runnable {
    final GroupSyncCallback syncCallback;
    final List groups;

    GroupSyncRunnable(GroupSyncCallback groupSyncCallback, List list) {
        this.syncCallback = groupSyncCallback;
        this.groups = list;
    }

    @Override
    public void run() {
        syncCallback.fragment.groupAdapter.replaceAll(groups);

        if (!syncCallback.refresh) {
            if (syncCallback.fragment.refreshLayout.isRefreshing()) {
                syncCallback.fragment.refreshLayout.setRefreshing(false);
            }
            return;
        }

        // Set on every fifth counted refresh; the counter then starts over
        final boolean all = syncCallback.fragment.syncCount != 0 && syncCallback.fragment.syncCount % 5 == 0;
        if (all) {
            syncCallback.fragment.syncCount = 0;
        }

        syncCallback.fragment.noteServiceClient.syncGroups(syncCallback.token, syncCallback.userId, all,
                new SyncGroupsCallback(this));
    }
}
