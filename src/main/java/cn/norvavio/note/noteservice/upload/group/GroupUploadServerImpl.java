/*
 * Pushes local note-group changes to the server from a background looper thread. requestUpload
 * posts MSG_REQUEST_UPLOAD, which in turn posts MSG_UPLOAD. That handler fetches pending groups,
 * deletes or saves each one through NoteApi, and reports only the accepted ones to the callback.
 * It keeps no busy flag and makes one pass per request, so extra requests simply queue more passes
 * on the same thread.
 */
package cn.norvavio.note.noteservice.upload.group;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.note.api.NoteApi;
import app.note.api.ApiResponse;
import app.note.api.model.GroupApiResult;

import cn.norvavio.note.model.NoteGroup;

import java.util.List;

public class GroupUploadServerImpl implements GroupUploadServer {

    private static final int MSG_REQUEST_UPLOAD = 1;
    private static final int MSG_UPLOAD = 2;
    private static final int MSG_OVER = 3;

    private GroupUploadServerCallback mCallback;
    private GroupUploadHandle mHandle;

    public GroupUploadServerImpl(GroupUploadServerCallback callback) {
        mCallback = callback;
        HandlerThread handlerThread = new HandlerThread("GroupUploadServerThread");
        handlerThread.start();
        mHandle = new GroupUploadHandle(handlerThread.getLooper());
    }

    @Override
    public void requestUpload() {
        mHandle.obtainMessage(MSG_REQUEST_UPLOAD).sendToTarget();
    }

    private class GroupUploadHandle extends Handler {
        public GroupUploadHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_UPLOAD:
                    // There is no in-progress guard, so every request gets its own pass. Passes
                    // run in order because the looper handles one message at a time.
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_UPLOAD:
                    final List<NoteGroup> need = mCallback.getNeedUploadGroups();
                    if (null == need || 0 == need.size()) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    String token = mCallback.getToken();
                    if (TextUtils.isEmpty(token)) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }

                    // Failures are silent per item: a rejected response or any throwable skips
                    // that group with no callback, and the loop continues.
                    for (NoteGroup item : need) {
                        try {
                            // state 1: the group was deleted locally
                            if (item.getState() == 1) {
                                ApiResponse resp = NoteApi.deleteNoteGroup(token, item.getGroupId());
                                if (resp.isSuccess()) {
                                    mCallback.onDeleteGroupSuccess(item);
                                }
                            } else {
                                // Any state other than 1 creates or updates the group using its
                                // name and order.
                                ApiResponse resp = NoteApi.setNoteGroup(token, item.getGroupId(), item.getName(), item.getOrder());
                                if (resp.isSuccess()) {
                                    // The id from the server's GroupApiResult is written into the
                                    // group before the callback, so the callback sees the server's
                                    // id.
                                    item.setGroupId(((GroupApiResult) resp.data).getGroupId());
                                    mCallback.onUploadGroupSuccess(item);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // The pass always ends here. Groups still pending wait for the next
                    // requestUpload.
                    obtainMessage(MSG_OVER).sendToTarget();
                    break;
                case MSG_OVER:
                    // No state is kept, so there is nothing to reset. This message only marks the
                    // end of a pass.
                    break;
            }
        }
    }
}
