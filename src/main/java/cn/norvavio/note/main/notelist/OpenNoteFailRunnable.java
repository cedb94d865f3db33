/*
 * Makes the tapped row clickable again after a failed open. A toast appears only for error code
 * 1002; other codes fail silently.
 */
package cn.norvavio.note.main.notelist;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;

class OpenNoteFailRunnable implements Runnable {
    final OpenNoteCallback callback;
    final int errorCode;

    OpenNoteFailRunnable(OpenNoteCallback callback, int errorCode) {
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
