/*
 * Uploads attachment files on a background looper thread, driven by three message codes.
 * requestUpload only posts MSG_REQUEST_SYNC, which starts a run unless mSyncing shows one is
 * already active. MSG_SYNC fetches pending attachments from the callback, uploads each file,
 * confirms its key on the server, commits the key if required and reports the outcome. Each pass
 * then posts another MSG_SYNC, so a run continues until the list comes back empty, the credentials
 * are missing, or an upload fails while offline. MSG_OVER then clears mSyncing.
 */
package cn.norvavio.note.noteservice.upload.attachment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import note.storage.NoteApi;
import note.storage.NoteFiles;

import cn.norvavio.note.model.AttachmentBean;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.util.http.ResponseFailException;

import java.io.File;
import java.util.List;

public class AttachmentUploadServerImpl implements AttachmentUploadServer {
    private static final String TAG = "AttachmentUploadServerImpl";

    private static final int MSG_REQUEST_SYNC = 1;
    private static final int MSG_SYNC = 2;
    private static final int MSG_OVER = 3;

    private AttachmentUploadServerCallback mCallback;
    private UploadAttachmentHandle mHandle;
    /**
     * Guards against overlapping runs. It is read and written only inside handleMessage, so every
     * access happens on the one looper thread and no locking is needed.
     */
    private boolean mSyncing;

    public AttachmentUploadServerImpl(AttachmentUploadServerCallback callback) {
        mCallback = callback;
        // Each instance starts its own named looper thread, and every message below is handled
        // there one at a time, in posting order.
        HandlerThread handlerThread = new HandlerThread("UploadAttachmentThread");
        handlerThread.start();
        mHandle = new UploadAttachmentHandle(handlerThread.getLooper());
    }

    @Override
    public void requestUpload() {
        // Returns at once and may be called from any thread. Calls made while a run is active are
        // dropped by the mSyncing check.
        mHandle.obtainMessage(MSG_REQUEST_SYNC).sendToTarget();
    }

    private class UploadAttachmentHandle extends Handler {
        public UploadAttachmentHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_SYNC:
                    if (mSyncing) {
                        return;
                    }
                    mSyncing = true;
                    // The work goes through a separate message, so requests arriving meanwhile
                    // queue behind it and find mSyncing already set.
                    obtainMessage(MSG_SYNC).sendToTarget();
                    break;
                case MSG_SYNC:
                    List<AttachmentBean> beans = mCallback.getNeedUploadAttachments();
                    // A null or empty list is the normal way a run ends, once the callback has
                    // nothing left to upload.
                    if (null == beans || 0 == beans.size()) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    final String token = mCallback.getToken();
                    // A missing token, or a missing user id below, ends the run before any
                    // attachment is touched.
                    if (TextUtils.isEmpty(token)) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    final String userId = mCallback.getUserId();
                    if (TextUtils.isEmpty(userId)) {
                        obtainMessage(MSG_OVER).sendToTarget();
                        return;
                    }
                    // After this loop a fresh MSG_SYNC re-reads the pending list, so passes repeat
                    // until one of the exits posts MSG_OVER.
                    for (AttachmentBean bean : beans) {
                        String fileKey = bean.getFileKey();
                        String atchPath = bean.getPath();
                        final File file = new File(atchPath);
                        // A missing local file is reported by its path and skipped, and the
                        // remaining attachments are still processed.
                        if (!file.exists()) {
                            mCallback.onAttachmentNotExistError(atchPath);
                            continue;
                        }
                        try {
                            NoteFiles.upload(token, file, fileKey);
                            // The file is uploaded, then the server is asked whether the key
                            // exists. Only a confirmed key is checked for a pending commit.
                            boolean result = NoteFiles.exists(token, fileKey);
                            LogUtil2.error(TAG, "upload file " + fileKey + " result:" + result);
                            if (result) {
                                boolean needComit = NoteFiles.needsUpload(token, fileKey);
                                if (needComit) {
                                    try {
                                        // A commit that is rejected or throws
                                        // ResponseFailException queues the key through
                                        // addNeedCommitFileKey instead of failing the attachment.
                                        if (!NoteApi.commit(token, fileKey).isSuccess()) {
                                            mCallback.addNeedCommitFileKey(userId, fileKey);
                                            LogUtil2.error(TAG, "add commit fileKey:" + fileKey);
                                        }
                                    } catch (ResponseFailException e) {
                                        mCallback.addNeedCommitFileKey(userId, fileKey);
                                        LogUtil2.error(TAG, "exception and add commit fileKey:" + fileKey);
                                    }
                                }
                            }
                            // Reached whenever the upload calls return without throwing, even when
                            // exists reported false. Here success means only that no exception was
                            // raised.
                            mCallback.onAttachmentUploadSuccess(atchPath);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // While online, any throwable marks just this attachment as failed and
                            // the loop moves on. When offline, the whole run stops at once and the
                            // rest waits for a later request.
                            if (NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
                                mCallback.onAttachmentUploadError(atchPath);
                            } else {
                                obtainMessage(MSG_OVER).sendToTarget();
                                return;
                            }
                        }
                    }

                    // check again for attachments still waiting to be uploaded
                    obtainMessage(MSG_SYNC).sendToTarget();
                    break;
                case MSG_OVER:
                    // This is the only place mSyncing is cleared. Every exit above posts MSG_OVER,
                    // so the next requestUpload can start a run.
                    mSyncing = false;
                    break;
            }
        }
    }

}
