/*
 * Runs after a group has been deleted: it clears the selection and schedules ReloadAdapterTask 200
 * ms later, which reads this task's controller and group. It stops when no edit listener is set.
 */
package cn.norvavio.note.main.pager;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.NoteGroup;

class HidePanelTask implements Runnable {

    final EditGroupController controller;
    final NoteGroup          group;

    HidePanelTask(EditGroupController controller, NoteGroup group) {
        this.controller = controller;
        this.group = group;
    }

    @Override
    public void run() {
        if (controller.editListener == null) {
            return;
        }

        controller.editListener.clearSelection();

        // reload adapter a bit later
        EventCenter.getInstance().postDelayed(new ReloadAdapterTask(this), 200);
    }
}
