/*
 * Runs after a successful group sync and stops the swipe spinner if it is still running, reaching
 * the fragment through the callback chain.
 */
package cn.norvavio.note.main.group;

class RefreshStopSuccessRunnable implements Runnable {
    final SyncGroupsCallback syncCallback;

    RefreshStopSuccessRunnable(SyncGroupsCallback syncGroupsCallback) {
        this.syncCallback = syncGroupsCallback;
    }

    @Override
    public void run() {
        if (syncCallback.syncRunnable.syncCallback.fragment.refreshLayout.isRefreshing()) {
            syncCallback.syncRunnable.syncCallback.fragment.refreshLayout.setRefreshing(false);
        }
    }
}
