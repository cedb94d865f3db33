/*
 * Sends locally recorded note deletions to the server from a background looper thread.
 * requestUpload posts MSG_REQUEST_UPLOAD, which starts a run unless mUploading is set. MSG_UPLOAD
 * fetches pending deletions, calls deleteNote for each one, reports success or the error code,
 * then posts itself again. A run ends when the list is null or empty, the token is missing, or any
 * call throws, and MSG_OVER then clears the flag.
 */
package cn.norvavio.note.noteservice.upload.note;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.note.api.NoteApi;
import app.note.api.ApiResponse;

import cn.norvavio.note.model.NoteDeleteBean;

import java.util.List;

public class UploadServerDeleteImpl implements UploadServer {

    private static final int MSG_REQUEST_UPLOAD = 1;
    private static final int MSG_UPLOAD = 2;
    private static final int MSG_OVER = 3;
    private boolean mUploading;
    private UploadServerDeleteCallback mServerDeleteCallback;
    private UploadDeleteHandle mHandle;

    public UploadServerDeleteImpl(UploadServerDeleteCallback callback) {
        mServerDeleteCallback = callback;
        HandlerThread handlerThread = new HandlerThread("UploadServerDeleteThread");
        handlerThread.start();
        mHandle = new UploadDeleteHandle(handlerThread.getLooper());
    }

    @Override
    public String getUploadingNoteId() {
        // Deletions are not tracked per note, so no note id is ever reported as in flight.
        return null;
    }

    @Override
    public boolean isUploading() {
        return mUploading;
    }

    @Override
    public void requestUpload() {
        mHandle.obtainMessage(MSG_REQUEST_UPLOAD).sendToTarget();
    }

    private class UploadDeleteHandle extends Handler {
        public UploadDeleteHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_UPLOAD:
                    // Drops requests while a run is active. The flag is written only on this
                    // handler thread.
                    if (mUploading) {
                        return;
                    }
                    mUploading = true;
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_UPLOAD:
                    List<NoteDeleteBean> need = mServerDeleteCallback.getNeedUploadDeleteNoteIds();
                    if (null == need || 0 == need.size()) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    String token = mServerDeleteCallback.getToken();
                    // An empty token ends the run before any deletion is sent.
                    if (TextUtils.isEmpty(token)) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    for (NoteDeleteBean item : need) {
                        try {
                            ApiResponse apiResp = NoteApi.deleteNote(token, item.getNoteId());
                            if (apiResp.isSuccess()) {
                                mServerDeleteCallback.onUploadDeleteSuccess(item);
                            } else {
                                if (apiResp.code == -1002) {
                                    // 错误码 -1002 也按删除成功处理
                                    mServerDeleteCallback.onUploadDeleteSuccess(item);
                                } else {
                                    // Any non-success code other than -1002 reaches
                                    // onUploadDeleteError with the server's code.
                                    mServerDeleteCallback.onUploadDeleteError(item, apiResp.code);
                                }
                            }
                        } catch (Throwable e) {
                            // A throwable stops the whole run instead of skipping the note, so
                            // later deletions wait for the next request.
                            e.printStackTrace();
                            obtainMessage(MSG_OVER).sendToTarget();
                            return;
                        }
                    }
                    // Loops until the callback returns no more deletions.
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_OVER:
                    // Lets the next requestUpload start a new run.
                    mUploading = false;
                    break;
            }
        }
    }
}
