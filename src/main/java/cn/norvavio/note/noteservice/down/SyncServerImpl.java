/*
 * Downloads note data from the server on a dedicated HandlerThread. requestSync only posts a
 * message; the handler marks a run as active, calls onSyncStart and then runs sync(). Each sync()
 * pass takes the notes from the callback, compares local version numbers to decide which notes
 * need info, summary and thumbnail, or body fetched, writes the server data into the beans, and
 * posts either MSG_SYNC for another pass or MSG_OVER to end the run. The run repeats until the
 * callback returns no notes or a step fails. mSyncing is touched only on the sync thread, while
 * the volatile mUpdatingBodyNoteId lets other threads see which body file is being swapped.
 */
package cn.norvavio.note.noteservice.down;

import androidx.collection.SimpleArrayMap;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.note.api.ApiResponse;
import app.note.api.NoteApi;
import app.note.api.model.NoteBodyList;
import app.note.api.model.NoteInfoList;
import app.note.api.model.NoteSummaryList;

import note.storage.NoteFiles;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.model.NoteSyncBean;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.util.http.ResponseFailException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncServerImpl implements SyncServer {

    /**
     * Message codes for SyncHandle: REQUEST starts a run, SYNC runs one pass, OVER ends the run.
     */
    private static final int MSG_REQUEST_SYNC = 1;
    private static final int MSG_SYNC = 2;
    private static final int MSG_OVER = 3;

    /**
     * Set when a run starts and cleared on MSG_OVER; it is read and written only in handleMessage,
     * so repeated requests during a run are dropped without any locking.
     */
    private boolean mSyncing;
    /**
     * Written on the sync thread and read from any thread through getUpdatingBodyNoteId; it is
     * non-null only while one note's body file is being renamed into place.
     */
    private volatile String mUpdatingBodyNoteId;

    private SyncHandle mHandle;
    private Context mContext;
    private SyncServerCallback mCallback;

    /**
     * Each instance starts its own HandlerThread, so all passes of this syncer run one after
     * another on that looper; the application context is used to resolve per-user note
     * directories.
     */
    public SyncServerImpl(SyncServerCallback callback) {
        mContext = AppBase.getInstance();

        mCallback = callback;
        HandlerThread handlerThread = new HandlerThread("NoteSyncThread");
        handlerThread.start();
        mHandle = new SyncHandle(handlerThread.getLooper());
    }

    @Override
    public String getUpdatingBodyNoteId() {
        return mUpdatingBodyNoteId;
    }

    /**
     * Safe to call from any thread because it only queues MSG_REQUEST_SYNC on the sync looper.
     */
    @Override
    public void requestSync() {
        Log.d("Note", "request_sync");
        mHandle.obtainMessage(MSG_REQUEST_SYNC).sendToTarget();
    }

    /**
     * 1、获取笔记信息及摘要（笔记列表）
     * 2、获取笔记正文，并保存。
     */

    @Override
    public void sync() throws ResponseFailException {
        // Runs on the calling thread, which is the sync thread when reached through SyncHandle.
        // Every normal return posts exactly one follow-up message: MSG_OVER when there are no
        // notes, no user or a failed request, and MSG_SYNC otherwise. A thrown exception posts
        // nothing here and is turned into MSG_OVER by the handler.
        Log.d("Note", "msg_sync");
        List<NoteSyncBean> beans = mCallback.getNeedSyncNotes();
        if (beans != null && beans.size() != 0) {
            UserInfo user = mCallback.getOnlineUser();
            // With no logged-in user the run ends without calling onSyncFail.
            if (user == null) {
                mHandle.obtainMessage(MSG_OVER).sendToTarget();
                return;
            }

            String token = user.getToken();
            String userId = user.getUserId();
            // Maps note id to its bean so that server items, which carry only an id, can be
            // matched back to the local object.
            SimpleArrayMap<String, NoteSyncBean> map = new SimpleArrayMap<>(beans.size());
            List<String> infoList = new ArrayList<>();
            List<String> summaryList = new ArrayList<>();
            Map<String, String> bodyMap = new HashMap<>();

            for (NoteSyncBean bean : beans) {
                String id = bean.getNoteInfo().getId();
                map.put(id, bean);
                int currentVersion = bean.getNoteInfo().getVersion();
                int currentInfoVersion = bean.getNoteProperty().getVersion();
                int currentBodyVersion = bean.getContentVersion();
                int currentSummaryVersion = bean.getPropertyVersion();

                // A content version of 0 skips the note; for example, NoteInfo version 3 with
                // content version 5 puts the id into both summaryList and bodyMap, so summaryList
                // and the bodyMap keys always hold the same ids.
                if (currentBodyVersion != 0 && currentVersion != currentBodyVersion) {
                    summaryList.add(id);

                    String noteDir = FileUtils.getNoteDir(
                            FileUtils.getUserDir(mContext, userId, id).getAbsolutePath());
                    File noteFile = new File(noteDir);
                    File parentDir = noteFile.getParentFile();
                    // A plain file sitting where the note's parent directory should be is deleted
                    // so that mkdirs can create the directory.
                    if (parentDir.exists() && parentDir.isFile()) {
                        parentDir.delete();
                    }

                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    // Each body is given its own timestamped temp path beside the note path; the
                    // body step later renames the returned temp file over the note path.
                    bodyMap.put(id, noteDir + ".temp" + System.currentTimeMillis());
                }

                // Works the same way for the property versions: a propertyVersion of 0 skips the
                // note, and any other value that differs from the NoteProperty version queues the
                // note for an info fetch.
                if (currentSummaryVersion != 0 && currentInfoVersion != currentSummaryVersion) {
                    infoList.add(id);
                }

            }

            LogUtil2.error("Note", "sync_getNoteInfos");
            if (infoList.size() != 0) {
                // 先获取笔记信息
                ApiResponse response = NoteApi.getNoteInfo(token, infoList);
                // A failed info request ends the run before the summary and body steps, so none of
                // their fetches happen in this pass.
                if (!response.isSuccess()) {
                    mCallback.onSyncFail(response.code);
                    LogUtil2.error("Note", "sync_getNoteInfos_error");
                    mHandle.obtainMessage(MSG_OVER).sendToTarget();
                    return;
                }
                List<NoteInfoList.InfoItem> infos =
                        ((NoteInfoList) response.data).getNoteInfos();
                // Only a completely empty reply is reported as missing records; ids simply absent
                // from a non-empty reply are not reported.
                if (infos == null || infos.size() == 0) {
                    mCallback.onSyncServerRecordNotExistError(userId, infoList.iterator());
                } else {
                    NoteInfoList.InfoItem info;
                    NoteSyncBean bean;
                    for (NoteInfoList.InfoItem infox : infos) {
                        info = infox;
                        bean = map.get(info.getNoteId());
                        bean.getNoteProperty().setVersion(info.getVersion());
                        bean.getNoteProperty().setStar(info.getStar());
                        bean.getNoteProperty().setGroupId(info.getGroupId());
                        bean.getNoteProperty().setRemindTime(info.getRemindTime());
                        bean.getNoteProperty().setUpdateTime(info.getModifyTime());
                        bean.getNoteProperty().setRemindRepeat(info.getRemindFlag());

                        // Notes that also need a summary get their success reported after the body
                        // swap, because summaryList matches the body set.
                        if (!summaryList.contains(info.getNoteId())) {
                            // 如果相应的笔记摘要不需要更新，则直接触发同步成功
                            mCallback.onSyncSuccess(bean);
                        }

                    }
                }
            }

            LogUtil2.error("Note", "sync_getSummary");
            if (summaryList.size() != 0) {
                ApiResponse response = NoteApi.getNoteSummaries(token, summaryList);
                if (!response.isSuccess()) {
                    mCallback.onSyncFail(response.code);
                    LogUtil2.error("Note", "sync_getSummary_error");
                    mHandle.obtainMessage(MSG_OVER).sendToTarget();
                    return;
                }
                List<NoteSummaryList.NoteSummary> summaries =
                        ((NoteSummaryList) response.data).getItems();
                // As in the info step, only an empty reply triggers the missing-record callback.
                if (summaries == null || summaries.size() == 0) {
                    mCallback.onSyncServerRecordNotExistError(userId, summaryList.iterator());
                } else {
                    NoteSyncBean bean;
                    for (NoteSummaryList.NoteSummary summary : summaries) {
                        bean = map.get(summary.getNoteId());
                        bean.getNoteInfo().setTitle(summary.getTitle());
                        bean.getNoteInfo().setSummary(summary.getSummary());

                        if (TextUtils.isEmpty(summary.getThumbnail())) {
                            bean.getNoteInfo().setThumbnail(null);
                        } else {
                            File thumbnailsDir = new File(FileUtils.
                                    getThumbnailsDir(AppBase.getInstance()), "");
                            File localFile = new File(thumbnailsDir, summary.getThumbnail());
                            // Thumbnail names from the server that resolve outside the thumbnails
                            // directory, such as one containing "..", are dropped instead of being
                            // written.
                            if (!isInsideDir(thumbnailsDir, localFile)) {
                                bean.getNoteInfo().setThumbnail(null);
                            } else if (localFile.exists()) {
                                bean.getNoteInfo().setThumbnail(summary.getThumbnail());
                            } else {
                                // The thumbnail is downloaded to a timestamped temp file and then
                                // renamed, so a partial download never sits at the final name. Any
                                // Throwable is caught so that one bad thumbnail does not stop the
                                // pass.
                                File outputFile = null;
                                try {
                                    outputFile = new File(
                                            localFile.getAbsolutePath() + ".temp" + System.currentTimeMillis());
                                    if (!outputFile.getParentFile().exists()) {
                                        outputFile.getParentFile().mkdirs();
                                    }

                                    NoteFiles.download(
                                            token, bean.getNoteInfo().getId(), summary.getThumbnail(), outputFile);

                                    outputFile.renameTo(localFile);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                } finally {
                                    // The thumbnail name is recorded even when the download or
                                    // rename failed. Deleting the temp file is a no-op after a
                                    // successful rename and removes leftovers otherwise.
                                    bean.getNoteInfo().setThumbnail(summary.getThumbnail());
                                    if (outputFile != null) {
                                        outputFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            LogUtil2.error("Note", "sync_getNoteBody");
            if (bodyMap.size() != 0) {
                // 获取笔记正文
                ApiResponse response = NoteApi.getNoteBodies(token, bodyMap);
                if (!response.isSuccess()) {
                    mCallback.onSyncFail(response.code);
                    LogUtil2.error("Note", "sync_getNoteError");
                    mHandle.obtainMessage(MSG_OVER).sendToTarget();
                    return;
                }
                List<NoteBodyList.NoteBody> bodies = ((NoteBodyList) response.data).getItems();
                if (bodies == null || bodies.size() == 0) {
                    mCallback.onSyncServerRecordNotExistError(userId, bodyMap.keySet().iterator());
                } else {
                    NoteSyncBean bean;
                    for (NoteBodyList.NoteBody body : bodies) {
                        String oldFileName = null;
                        try {
                            // A vetoed note is skipped, but the finally block still deletes its
                            // downloaded temp file.
                            if (!mCallback.canSyncNoteBody(body.getNoteId())) {
                                mCallback.onSyncCanNotUpdateNoteBodyError(userId, body.getNoteId());
                                continue;
                            }
                            mUpdatingBodyNoteId = body.getNoteId();

                            bean = map.get(body.getNoteId());

                            String oldFilePath = FileUtils.getNoteDir(
                                    FileUtils.getUserDir(mContext, userId, body.getNoteId()).getAbsolutePath());
                            // The current body is moved aside to a timestamped ".bat" name first;
                            // if that rename fails the note is reported as an IO error and the
                            // existing body stays in place.
                            if (!TextUtils.isEmpty(oldFilePath) && new File(oldFilePath).exists()) {
                                oldFileName = oldFilePath + ".bat" + System.currentTimeMillis();
                                if (!new File(oldFilePath).renameTo(new File(oldFileName))) {
                                    mCallback.onSyncIOError(userId, body.getNoteId());
                                    continue;
                                }
                            }

                            // 将下载的临时正文文件移动到笔记目录
                            String newTempIfHas = body.getTempFilePath();
                            // The version and update time are taken from the server only after the
                            // new body is actually in place, so a failed swap leaves the old
                            // version and the note is found again on the next pass.
                            if (new File(newTempIfHas).renameTo(new File(oldFilePath))) {
                                bean.getNoteInfo().setVersion(body.getVersion());
                                bean.getNoteInfo().setUpdateTime(body.getModifyTime());
                                mCallback.onSyncSuccess(bean);
                            } else {
                                mCallback.onSyncIOError(userId, body.getNoteId());
                                // On a failed swap the backup is renamed back to the note path,
                                // restoring the previous body.
                                if (!TextUtils.isEmpty(oldFileName)) {
                                    if (new File(oldFileName).exists()) {
                                        new File(oldFileName).renameTo(new File(oldFilePath));
                                    }
                                }
                            }
                        } finally {
                            // Always runs. It deletes the backup, which after a restore no longer
                            // exists, removes any temp file left behind and clears the in-progress
                            // id.
                            if (!TextUtils.isEmpty(oldFileName)) {
                                new File(oldFileName).delete();
                            }

                            new File(body.getTempFilePath()).delete();

                            mUpdatingBodyNoteId = null;
                        }
                    }
                }
                // After the body step, another pass is queued; the loop stops once
                // getNeedSyncNotes returns null or an empty list.
                mHandle.obtainMessage(MSG_SYNC).sendToTarget();
            } else {
                mHandle.obtainMessage(MSG_SYNC).sendToTarget();
            }
        } else {
            mHandle.obtainMessage(MSG_OVER).sendToTarget();
        }
    }

    /**
     * Compares canonical paths so that ".." and symlinks are resolved first. The separator is
     * appended so that with a base of "/a/thumbs" a file at "/a/thumbs2/x" does not match the
     * prefix "/a/thumbs/". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inner handler bound to the sync looper; it reads and writes the outer fields directly, which
     * keeps that state on one thread.
     */
    private class SyncHandle extends Handler {

        public SyncHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_SYNC:
                    Log.d("Note", "msg_request_sync");
                    // A request arriving while a run is active is ignored, since the running loop
                    // will pick up pending notes on its next pass.
                    if (mSyncing) {
                        break;
                    }
                    mSyncing = true;
                    mCallback.onSyncStart();
                    obtainMessage(MSG_SYNC).sendToTarget();
                    break;

                case MSG_SYNC:
                    // Any Throwable from a pass, including ResponseFailException, ends the run;
                    // mHandle is this same handler, so MSG_OVER is handled next on this thread.
                    try {
                        sync();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // 出现异常则暂停
                        LogUtil2.error("Note", "sync_error");
                        mHandle.obtainMessage(MSG_OVER).sendToTarget();
                    }
                    break;

                case MSG_OVER:
                    // 本次笔记同步数据已结束，标识修改
                    Log.d("Note", "msg_sync_over");
                    // Clearing the flag here is what allows the next requestSync to start a new
                    // run.
                    mSyncing = false;
                    mCallback.onSyncOver();
                    break;

                default:
                    break;
            }
        }

    }

}
