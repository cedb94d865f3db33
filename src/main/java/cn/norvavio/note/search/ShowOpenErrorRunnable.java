/*
 * Runs the failure path of opening a note. It always makes the tapped row clickable again. Only
 * error code 1002 shows a toast, and other codes fail silently.
 */
package cn.norvavio.note.search;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;

class ShowOpenErrorRunnable implements Runnable {
    final int errorCode;
    final OpenNoteCallback callback;
    ShowOpenErrorRunnable(OpenNoteCallback callback, int errorCode){
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        callback.view.setClickable(true);
        if (errorCode == 1002) {
            ToastUtil.showToast(R.string.note_open_fail);
        }
    }
}
