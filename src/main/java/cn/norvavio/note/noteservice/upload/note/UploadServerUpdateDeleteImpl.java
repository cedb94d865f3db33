/*
 * Sends a note's pending server changes and then deletes the note on the server, for notes queued
 * for deletion, all on one background HandlerThread. requestUpload posts MSG_REQUEST_UPLOAD. The
 * handler drops that message while a run is active; otherwise it asks the callback for the pending
 * entries and the signed-in user. For each entry it uploads dirty content and dirty properties,
 * then calls deleteNote whether or not those uploads worked. Results go back through
 * onUploadDeleteSuccess and onUploadDeleteError, and each entry's Label has its dirty flags
 * cleared in place when an upload succeeds.
 */
package cn.norvavio.note.noteservice.upload.note;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.note.api.ApiResponse;
import app.note.api.NoteApi;
import app.note.api.model.ContentVersion;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.IoUtils;
import cn.norvavio.note.model.Label;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.util.http.ResponseFailException;

import java.io.File;
import java.util.List;

public class UploadServerUpdateDeleteImpl implements UploadServer {

    // 请求上传
    private static final int MSG_REQUEST_UPLOAD = 1;

    // 上传笔记
    private static final int MSG_UPLOAD = 2;

    // 结束上传
    private static final int MSG_OVER = 3;

    /**
     * Supplies the pending entries and the online user, and receives every success and error
     * report; all of these calls happen on the handler thread.
     */
    private UploadServerUpdateDeleteCallback mCallback;
    /**
     * Bound to the looper of the thread started in the constructor, so every message, and with it
     * every network call here, runs one after another on that single thread.
     */
    private UploadNoteHandle mHandle;
    /**
     * Passed to FileUtils.getUserDir to locate the note's folder before its content is copied.
     */
    private Context mContext = AppBase.getInstance();

    // 是否正在上传中，防止线程在内部处理过程中调用
    private boolean mUploading = false;
    // 本轮是否有笔记删除成功
    private boolean mPassDeleted = false;
    /**
     * Set only in updateContent and not cleared after the upload. It is volatile, so a read from
     * another thread sees the latest write.
     */
    private volatile String mUploadingNoteId;

    /**
     * HandlerThread.getLooper waits until the started thread has a looper, so the handler can be
     * built right after start.
     */
    public UploadServerUpdateDeleteImpl(UploadServerUpdateDeleteCallback callback){
        this.mCallback = callback;

        HandlerThread thread = new HandlerThread(
                "UploadServerUpdateDeleteThread");
        thread.start();

        mHandle = new UploadNoteHandle(thread.getLooper());

    }

    private class UploadNoteHandle extends Handler {

        public UploadNoteHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_UPLOAD:
                    // A request that arrives during a run is dropped; the running loop fetches the
                    // list again at the start of each pass.
                    if (mUploading) {
                        return;
                    }
                    mUploading = true;
                    break;
                // Only the end of a pass sends MSG_UPLOAD, so mUploading is already true here and
                // needs no check.
                case MSG_UPLOAD:
                    break;
                case MSG_OVER:
                    mUploading = false;
                    return;
                default:
                    return;
            }

            // The list is fetched again on every pass, so the loop ends when the callback stops
            // returning entries or a pass deletes nothing; an entry whose state never clears is
            // retried on the next request.
            List<UploadServerDeleteMap<Note>> needUploadDeleteNoteIds = mCallback.getNeedUploadDeleteNoteIds();
            if(needUploadDeleteNoteIds ==null || needUploadDeleteNoteIds.size() == 0){
                obtainMessage(MSG_OVER).sendToTarget();
                return;
            }

            UserInfo onlineUser = mCallback.getOnlineUser();

            // With no signed-in user there is no token, so the run ends and the entries stay
            // queued for a later request.
            if (onlineUser == null) {
                obtainMessage(MSG_OVER).sendToTarget();
                return;
            }

            String token = onlineUser.getToken();
            String userId = onlineUser.getId();

            UploadServerDeleteMap<Note> uploadNotesMap = null;
            Note note = null;
            Label bean = null;
            // Reset for each pass. deleteNote sets it on any counted deletion, and the check below
            // uses it to decide whether another pass follows.
            mPassDeleted = false;
            for (int i = 0; i < needUploadDeleteNoteIds.size(); i++){
                uploadNotesMap = needUploadDeleteNoteIds.get(i);
                // The Label carries the note id and the content and property dirty flags. A null
                // Note in t means only the delete is attempted.
                bean = uploadNotesMap.noteUploadBean;

                note = uploadNotesMap.t;
                if(note != null){
                    if(bean.getContentDirty() == 1 && note.getInfo() != null){
                        try {
                            updateContent(userId, token, uploadNotesMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(bean.getPropertyDirty() == 1 && note.getProperty() != null){
                        try {
                            updateProperty(userId, token, uploadNotesMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                try {
                    // Runs even when an update above threw or left a dirty flag set.
                    deleteNote(userId, token, bean.getNoteId(), uploadNotesMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Schedules another pass instead of ending, so items added while this pass ran are
            // picked up before MSG_OVER resets mUploading. A pass that deleted nothing ends the run
            // here, so requests already queued start a new pass.
            if (!mPassDeleted) {
                mUploading = false;
                return;
            }
            obtainMessage(MSG_UPLOAD).sendToTarget();
        }
    }


    /**
     * Uploads a temporary copy of the note's content file instead of the file itself. On success
     * it writes the server's version and update time into the NoteInfo and clears the content
     * flag; on failure it reports the error code.
     */
    private void updateContent(String userId, String token, UploadServerDeleteMap<Note> uploadNotesMap) throws ResponseFailException {
        if (uploadNotesMap != null && uploadNotesMap.t.getInfo() != null) {
            NoteInfo noteInfo = uploadNotesMap.t.getInfo();

            String noteId = noteInfo.getNoteId();
            String groupId = noteInfo.getTitle();
            String contentVersion = noteInfo.getContent();
            String propVersion = noteInfo.getPropVersion();
            int needBackup = noteInfo.getVersion();

            mUploadingNoteId = noteId;

            File noteFile = FileUtils.getUserDir(mContext, userId, noteId);
            String notePath = FileUtils.getNoteDir(noteFile.getAbsolutePath());
            // The copy's name is the note path plus ".temp" and the current millisecond count. For
            // example, a note at dir/abc is copied to dir/abc.temp followed by that count.
            String contentPath = notePath.concat(".temp" + System.currentTimeMillis());
            boolean isCopySuccess = IoUtils.copyFile(new File(notePath), new File(contentPath));
            // A failed copy is reported with code 0, and nothing is sent.
            if (!isCopySuccess) {
                mCallback.onUploadDeleteError(uploadNotesMap, 0);
                return;
            }
            ApiResponse<ContentVersion> response;
            try {
                response = NoteApi.setNoteContent(token, noteId, groupId, contentVersion,
                        propVersion, contentPath, needBackup);
            } finally {
                // Deleting in finally removes the copy whether setNoteContent returns or throws.
                new File(contentPath).delete();
            }
            // A null response counts as neither success nor error: the flag stays set and nothing
            // is reported.
            if (response != null) {
                if (!response.isSuccess()) {
                    // 该错误码时只清除内容上传标记
                    if (response.code == -1003) {
                        uploadNotesMap.noteUploadBean.setContentDirty(0);
                    } else {
                        mCallback.onUploadDeleteError(uploadNotesMap, response.code);
                    }
                } else {
                    if (response.data != null) {
                        noteInfo.setVersion(response.data.getVersion());
                        noteInfo.setUpdateTime(response.data.getUpdateTime());
                    }
                    uploadNotesMap.noteUploadBean.setContentDirty(0);
                }

            }
        }
    }

    /**
     * A successful response, or a failure with the one tolerated code, counts as deleted: it marks
     * the pass and notifies the callback. Any other failure is reported and leaves mPassDeleted
     * unchanged.
     */
    private void deleteNote(String userId, String token, String noteId, UploadServerDeleteMap<Note> uploadNotesMap) throws ResponseFailException {
        ApiResponse<Void> response = NoteApi.deleteNote(token, noteId);
        if (!response.isSuccess()) {
            // 该错误码也按删除成功处理
            if(response.code != -1002){
                mCallback.onUploadDeleteError(uploadNotesMap, response.code);
                return;
            }
        }
        mPassDeleted = true;
        mCallback.onUploadDeleteSuccess(uploadNotesMap);
    }

    /**
     * Sends star, remind time and type, group id and version from the NoteProperty. On success it
     * copies the returned version and update time back and clears the property flag; otherwise it
     * reports the code and leaves the flag set.
     */
    private void updateProperty(String userId, String token, UploadServerDeleteMap<Note> uploadNotesMap) throws ResponseFailException {
        if (uploadNotesMap != null && uploadNotesMap.t.getProperty() != null) {
            NoteProperty property = uploadNotesMap.t.getProperty();

            String noteId = property.getNoteId();
            int mode =  property.getStar();
            long time = property.getRemindTime();
            int type = property.getRemindType();
            String groupId = property.getGroupId();
            int needBackup = property.getVersion();

            ApiResponse<app.note.api.model.NoteInfo> response = NoteApi.setNoteInfo(token, noteId, mode, time, type, needBackup, groupId);
            if (!response.isSuccess()) {
                mCallback.onUploadDeleteError(uploadNotesMap, response.code);
            } else {
                property.setVersion(response.data.getVersion());
                property.setUpdateTime(response.data.getUpdateTime());
                uploadNotesMap.noteUploadBean.setPropertyDirty(0);
            }
        }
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
        // Only posts a message and returns at once; the work runs later on the handler thread.
        mHandle.obtainMessage(MSG_REQUEST_UPLOAD).sendToTarget();
    }
}
