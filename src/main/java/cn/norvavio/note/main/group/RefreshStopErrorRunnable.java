/*
 * Runs after a failed group sync. If the spinner is still showing, it stops it and shows the
 * network error tip; if the spinner is already off, no tip appears.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.common.NetworkErrorTip;

class RefreshStopErrorRunnable implements Runnable {
    final SyncGroupsCallback syncCallback;

    RefreshStopErrorRunnable(SyncGroupsCallback syncGroupsCallback) {
        this.syncCallback = syncGroupsCallback;
    }

    @Override
    public void run() {
        if (syncCallback.syncRunnable.syncCallback.fragment.refreshLayout.isRefreshing()) {
            syncCallback.syncRunnable.syncCallback.fragment.refreshLayout.setRefreshing(false);

            NetworkErrorTip.show();
        }
    }
}
