/*
 * Last step after a deletion: it finds the deleted group in the adapter with indexOf2 and passes
 * that index to validateViewType. It skips the work when the listener or the group is missing. Any
 * exception is printed and swallowed, so the posted task cannot crash.
 */
package cn.norvavio.note.main.pager;

import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;

class ReloadAdapterTask implements Runnable {

    final HidePanelTask hidePanelTask;

    ReloadAdapterTask(HidePanelTask task) {
        hidePanelTask = task;
    }

    @Override
    public void run() {
        if (hidePanelTask.controller.editListener == null ||
                hidePanelTask.group == null) {
            return;
        }

        LoadMoreListAdapter adapter = hidePanelTask.controller.editListener.getGroupAdapter();
        try {
            int delIndex = adapter.indexOf2(hidePanelTask.group);
            adapter.validateViewType(delIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
