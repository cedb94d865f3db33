/*
 * Uploads note properties from a background looper thread, guarded by mUploading so that only one
 * run is active. Each pending item's NoteProperty is sent through setNoteInfo, and the returned
 * version and update time are copied back before onUploadSuccess. A rejected response reports its
 * code and continues, while any throwable ends the run. Passes repeat until the callback returns
 * nothing or no user is online.
 */
package cn.norvavio.note.noteservice.upload.note;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.note.api.NoteApi;
import app.note.api.ApiResponse;

import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.UserInfo;

import java.util.List;

/**
 * 将 Note 本地属性上传服务端
 */
public class UploadServerPropertyImpl implements UploadServer {
    private static final int MSG_REQUEST_UPLOAD = 1;
    private static final int MSG_UPLOAD = 2;
    private static final int MSG_OVER = 3;
    /**
     * True from an accepted request until MSG_OVER, and written only on the handler thread.
     */
    private boolean mUploading;
    private UploadServerCallback<UploadServerMap<NoteProperty>> mPropertyCallback;
    private UploadNoteHandle mHandle;

    public UploadServerPropertyImpl(UploadServerCallback<UploadServerMap<NoteProperty>> propertyCallback) {
        mPropertyCallback = propertyCallback;
        HandlerThread handlerThread = new HandlerThread("UploadServerPropertyThread");
        handlerThread.start();
        mHandle = new UploadNoteHandle(handlerThread.getLooper());
    }

    @Override
    public String getUploadingNoteId() {
        // Property uploads expose no in-flight note id.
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

    private class UploadNoteHandle extends Handler {
        public UploadNoteHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_UPLOAD:
                    // Requests arriving while a run is active are dropped.
                    if (mUploading) {
                        return;
                    }
                    mUploading = true;
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_UPLOAD:
                    List<UploadServerMap<NoteProperty>> need = mPropertyCallback.getNeedUploadNotes();
                    if (null == need || 0 == need.size()) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    UserInfo onlineUser = mPropertyCallback.getOnlineUser();
                    // No online user ends the run, and the token comes from that user.
                    if (onlineUser == null) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    String token = onlineUser.getToken();
                    for (UploadServerMap<NoteProperty> item : need) {
                        try {
                            NoteProperty noteInfo = item.t;
                            String noteId = noteInfo.getNoteId();
                            int type = noteInfo.getStar();
                            long updateTime = noteInfo.getRemindTime();
                            int localVersion = noteInfo.getVersion();
                            String noteTitle = noteInfo.getGroupId();
                            int encode = noteInfo.getRemindType();

                            // Arguments passed to setNoteInfo, in order: token, note id, star,
                            // remind time, remind type, local version and group id.
                            ApiResponse apiResp = NoteApi.setNoteInfo(token, noteId, type, updateTime, encode
                                    , localVersion, noteTitle);
                            if (!apiResp.isSuccess()) {
                                // A rejection reports the server code and moves on to the next
                                // item.
                                mPropertyCallback.onUploadError(item, apiResp.code);
                                continue;
                            }
                            // The fully qualified name keeps the server's NoteInfo result apart
                            // from the app model of the same simple name. Its version and update
                            // time overwrite the local property before the success callback.
                            noteInfo.setVersion(((app.note.api.model.NoteInfo) apiResp.data).getVersion());
                            noteInfo.setUpdateTime(((app.note.api.model.NoteInfo) apiResp.data).getUpdateTime());
                            mPropertyCallback.onUploadSuccess(item);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // Unlike a rejected response, a throwable ends the run at once.
                            obtainMessage(MSG_OVER).sendToTarget();
                            return;
                        }
                    }
                    // Starts another pass over whatever the callback still reports as pending.
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_OVER:
                    // The only place the guard is cleared. Every exit above posts MSG_OVER.
                    mUploading = false;
                    break;
            }
        }
    }
}
