/*
 * Handles the result of opening a note: success posts a task that starts the editor, and failure
 * posts a task that may show a toast; both run through the event center rather than inline.
 */
package cn.norvavio.note;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class NoteOpenCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
    final NoteLoadCallback loadCallback;

    NoteOpenCallback(NoteLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onError(final int code, String msg) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Only code 1002 shows a toast; every other error code is dropped silently.
                if (code == 1002) {
                    ToastUtil.showToast(R.string.note_open_fail);
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        EventCenter.getInstance().post(new EditNoteRunnable(this));
    }
}
