/*
 * Uploads note content from a background looper thread. requestUpload posts MSG_REQUEST_UPLOAD,
 * which starts a run unless mUploading is set. MSG_UPLOAD fetches pending notes, copies each local
 * note file to a temporary sibling, and sends that copy through setNoteContent with the title,
 * content, thumbnail and version. It then stores the returned version and update time and reports
 * the outcome. Passes repeat until the list is empty or no user is online, and any throwable stops
 * the run.
 */
package cn.norvavio.note.noteservice.upload.note;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.note.api.NoteApi;
import app.note.api.ApiResponse;
import app.note.api.model.ContentVersion;

import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.IoUtils;
import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;
import java.util.List;

public class UploadServerCoreImpl implements UploadServer {
    private static final int MSG_REQUEST_UPLOAD = 1;
    private static final int MSG_UPLOAD = 2;
    private static final int MSG_OVER = 3;
    /**
     * True from an accepted request until MSG_OVER, and written only on the handler thread.
     */
    private boolean mUploading;
    private UploadServerCallback<UploadServerMap<NoteInfo>> mCoreCallback;
    private UploadNoteHandle mHandle;
    private Context mContext = AppBase.getInstance();
    /**
     * Volatile so that getUploadingNoteId, called from other threads, sees the value set on the
     * handler thread. It is non-null only while one note is being processed.
     */
    private volatile String mUploadingNoteId;

    public UploadServerCoreImpl(UploadServerCallback<UploadServerMap<NoteInfo>> callback) {
        mCoreCallback = callback;
        HandlerThread handlerThread = new HandlerThread("UploadServerCoreThread");
        handlerThread.start();
        mHandle = new UploadNoteHandle(handlerThread.getLooper());
    }

    @Override
    public String getUploadingNoteId() {
        return mUploadingNoteId;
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
                    // Requests arriving during a run are dropped here rather than queued as extra
                    // runs.
                    if (mUploading) {
                        return;
                    }
                    mUploading = true;
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_UPLOAD:
                    List<UploadServerMap<NoteInfo>> need = mCoreCallback.getNeedUploadNotes();
                    if (null == need || 0 == need.size()) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    // The token and the user id both come from this one object, and no online user
                    // ends the run.
                    UserInfo onlineUser = mCoreCallback.getOnlineUser();
                    if (onlineUser == null) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    String token = onlineUser.getToken();
                    String userId = onlineUser.getUserId();
                    for (UploadServerMap<NoteInfo> item : need) {
                        String notePath = null;
                        try {
                            NoteInfo noteInfo = item.t;
                            String noteId = noteInfo.getNoteId();
                            String title = noteInfo.getTitle();
                            String metadata = noteInfo.getContent();
                            String folder = noteInfo.getThumbnail();
                            int localVersion = noteInfo.getVersion();
                            mUploadingNoteId = noteId;

                            File fileDir = FileUtils.getUserDir(mContext, userId, noteId);
                            String path = FileUtils.getNoteDir(fileDir.getAbsolutePath());
                            File uploadNoteFile = new File(path);
                            // The upload reads a timestamped copy: a note file at path P becomes P
                            // + ".temp" + the current milliseconds, so the request reads a
                            // separate file rather than the original.
                            notePath = path + ".temp" + System.currentTimeMillis();
                            File copy2File = new File(notePath);
                            boolean copyResult = IoUtils.copyFile(uploadNoteFile, copy2File);
                            // A failed copy counts as an I/O error for this note only. The
                            // continue still runs the finally block below.
                            if (!copyResult) {
                                mCoreCallback.onUploadIOError(item);
                                continue;
                            }
                            // setNoteContent receives the path of the copy, not the original.
                            ApiResponse apiResp = NoteApi.setNoteContent(token, noteId, title
                                    , metadata, folder, notePath, localVersion);
                            if (!apiResp.isSuccess()) {
                                // A server rejection reports apiResp.code and moves on to the next
                                // note.
                                mCoreCallback.onUploadError(item, apiResp.code);
                                continue;
                            }
                            // The server's version and update time are written into the NoteInfo
                            // before onUploadSuccess, so the callback receives the server values.
                            noteInfo.setVersion(((ContentVersion) apiResp.data).getVersion());
                            noteInfo.setUpdateTime(((ContentVersion) apiResp.data).getUpdateTime());
                            mCoreCallback.onUploadSuccess(item);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // Unlike a rejection, any throwable ends the whole run, and notes not
                            // yet reached stay pending for the next request.
                            obtainMessage(MSG_OVER).sendToTarget();
                            return;
                        } finally {
                            // Runs on every exit from the body (success, continue, or the return
                            // after a throwable), so the id is cleared and the temporary copy
                            // deleted each time.
                            mUploadingNoteId = null;
                            if (!TextUtils.isEmpty(notePath)) {
                                new File(notePath).delete();
                            }
                        }
                    }
                    // Re-reads the pending list, and the run goes on until an exit above posts
                    // MSG_OVER.
                    obtainMessage(MSG_UPLOAD).sendToTarget();
                    break;
                case MSG_OVER:
                    // Clears the guard so the next requestUpload can start a run.
                    mUploading = false;
                    break;
            }
        }
    }
}
