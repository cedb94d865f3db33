/*
 * Re-enables the clicked row after an open fails. Only error code 1002 shows a toast; other codes
 * fail without a message.
 */
package cn.norvavio.note.main.calendar;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;

class OpenNoteFailRunnable implements Runnable {
    final OpenNoteCallback callback;
    final int code;
    OpenNoteFailRunnable(OpenNoteCallback callback, int code){
        this.callback = callback;
        this.code = code;
    }
    @Override
    public void run() {
        callback.view.setClickable(true);
        if (code == 1002) {
            ToastUtil.showToast(R.string.note_open_fail);
        }
    }
}
