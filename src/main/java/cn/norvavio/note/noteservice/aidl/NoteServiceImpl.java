/*
 * Implements the binder stub of INoteService, which handles note, group, theme and account
 * requests. Each local change is written through the DAOs, mostly under mNoteDbLock, together with
 * a pending-upload record (content and property bookmarks, labels, delete records, attachment
 * rows) that carries a version and fail counters. requestSync then calls requestUpload on each of
 * seven upload servers, and optionally requestSync on the download SyncServer. The callback
 * objects near the end of the class hand those servers the pending records and clear or bump them
 * when they report back. Network results from NoteServiceApi arrive through ApiCallbackAdapter,
 * and every reply reaches the client through handleCallback as a Bundle. The signed-in user in
 * mUserBean is read by all of these paths, and the app is kept informed through broadcasts.
 */
package cn.norvavio.note.noteservice.aidl;

import androidx.collection.SimpleArrayMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.note.api.ApiResponse;
import app.note.api.NoteApi;
import app.note.api.model.ContentVersion;
import app.note.api.model.NoteBodyList;
import app.note.api.model.NoteGroupList;
import app.note.api.model.NoteInfoList;
import app.note.api.model.NoteList;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LocaleUtils;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DeviceInfo;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.db.DaoManager;
import cn.norvavio.note.dao.AttachmentUploadDao;
import cn.norvavio.note.dao.GroupDao;
import cn.norvavio.note.dao.NoteDao;
import cn.norvavio.note.dao.ThumbnailDao;
import cn.norvavio.note.dao.UserStore;
import cn.norvavio.note.model.AttachmentBean;
import cn.norvavio.note.model.Bookmark;
import cn.norvavio.note.model.Label;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteDeleteBean;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.NoteSyncBean;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.common.CacheDirs;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.login.web.WebLoginHelper;
import cn.norvavio.note.noteservice.InitConfig;
import cn.norvavio.note.noteservice.NoteServiceApi;
import cn.norvavio.note.noteservice.commitfilekey.CommitFileKeyServer;
import cn.norvavio.note.noteservice.commitfilekey.CommitFileKeyServerCallback;
import cn.norvavio.note.noteservice.commitfilekey.CommitFileKeyServerImpl;
import cn.norvavio.note.noteservice.down.SyncServer;
import cn.norvavio.note.noteservice.down.SyncServerCallback;
import cn.norvavio.note.noteservice.down.SyncServerImpl;
import cn.norvavio.note.noteservice.upload.attachment.AttachmentUploadServer;
import cn.norvavio.note.noteservice.upload.attachment.AttachmentUploadServerCallback;
import cn.norvavio.note.noteservice.upload.attachment.AttachmentUploadServerImpl;
import cn.norvavio.note.noteservice.upload.group.GroupUploadServer;
import cn.norvavio.note.noteservice.upload.group.GroupUploadServerCallback;
import cn.norvavio.note.noteservice.upload.group.GroupUploadServerImpl;
import cn.norvavio.note.noteservice.upload.note.UploadServer;
import cn.norvavio.note.noteservice.upload.note.UploadServerCallback;
import cn.norvavio.note.noteservice.upload.note.UploadServerCoreImpl;
import cn.norvavio.note.noteservice.upload.note.UploadServerDeleteCallback;
import cn.norvavio.note.noteservice.upload.note.UploadServerDeleteImpl;
import cn.norvavio.note.noteservice.upload.note.UploadServerDeleteMap;
import cn.norvavio.note.noteservice.upload.note.UploadServerMap;
import cn.norvavio.note.noteservice.upload.note.UploadServerPropertyImpl;
import cn.norvavio.note.noteservice.upload.note.UploadServerUpdateDeleteCallback;
import cn.norvavio.note.noteservice.upload.note.UploadServerUpdateDeleteImpl;
import cn.norvavio.note.remind.RemindManager;
import cn.norvavio.sdk.account.session.Session;
import cn.norvavio.sdk.account.session.SessionSummary;
import cn.norvavio.sdk.skin.model.ResourceInfo;
import cn.norvavio.sdk.skin.model.ResourceInfoList;
import cn.norvavio.sdk.skin.model.UserMetadata;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.yunkit.model.account.UserProfile;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务层实现类
 */
public class NoteServiceImpl extends INoteService.Stub {
    private static final String TAG = NoteServiceImpl.class.getSimpleName();
    private Context mContext;
    private NoteDao mNoteDao;
    private UserStore mUserDao;
    private AttachmentUploadDao mAttachmentDao;
    private GroupDao mGroupDao;
    private ThumbnailDao mThemeDao;
    private RemindManager mAlarmManager;
    /**
     * Set to true by each login path and read once in onSyncOver, which then reschedules the
     * reminders of every note of the user. It is volatile because it is written from API callback
     * threads and read from the sync callback.
     */
    private volatile boolean mNeedResetRemindAfterSync;
    /**
     * Monitor held around multi-step mNoteDao work, so that a find-then-save pair from a client
     * call does not interleave with one from a sync or upload callback. It is reentrant, so
     * removeNotes and restoreLocalNotes can run inside a holder. The group, theme, attachment and
     * user DAOs are used without it.
     */
    private Object mNoteDbLock = new Object();
    private SyncServer mSyncServer;
    private AttachmentUploadServer mAttachmentUploadServer;
    private UploadServer mUploadCoreServer;
    private UploadServer mUploadPropertyServer;
    private UploadServer mUploadDeleteServer;
    private UploadServer mUploadDeleteNoteServer;
    private GroupUploadServer mGroupUploadServer;
    private CommitFileKeyServer mCommitFileKeyServer;
    /**
     * Set by openNote and cleared by closeNote. canSyncNoteBody refuses this id, and syncNotes
     * skips it, so a note the client holds open is not overwritten by a download.
     */
    private volatile String mCurrentOpenNoteId;
    /**
     * Null when no account is signed in. Every upload and sync callback reads the token and id
     * from here, and requestSync does nothing while it is null. It is replaced only as a whole
     * object, by a login path, afterModifyUser or afterLogout.
     */
    private volatile UserInfo mUserBean;
    /**
     * Maps a note id to {server content version as Integer, server update time as Long}.
     * checkNoteCoreConflict adds an entry only after the server copy has been saved to the
     * conflict file, and applyNoteCoreConflict removes it. Each entry can therefore be applied
     * once.
     */
    private SimpleArrayMap<String, Object[]> mConflictNoteMap;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. syncNotes and syncGroups ask only for changes since the
     * stored last-sync time while it is within this distance of now. Past it, they ask from 0,
     * which is a full listing.
     */
    private static final long SYNC_ALL_DURATION = 24 * 60 * 60 * 1000;// 24h
    /**
     * Only read and written inside synchronized(this) in checkAndClearOldNetworkLogs.
     */
    private Thread mCheckAndClearOldLogsSingleThread = null;

    /**
     * The order here matters. initConfig must run before any NoteServiceApi call, and validToken
     * and requestSync make such calls. The callback fields passed to the servers are instance
     * initializers, which run before this body even though they are declared lower in the file, so
     * none of them is null yet.
     */
    public NoteServiceImpl() {
        mContext = AppBase.getInstance();
        mNeedResetRemindAfterSync = false;
        mConflictNoteMap = new SimpleArrayMap<>();
        // With no stored country the value is "cn", so initConfig picks the first set of server
        // URLs.
        String country = getCountry();
        initConfig(country);
        mNoteDao = (NoteDao) DaoManager.getInstance().getDao("NOTE");
        mUserDao = (UserStore) DaoManager.getInstance().getDao("USER");
        mAttachmentDao = (AttachmentUploadDao) DaoManager.getInstance().getDao("ATTACHMENT");
        mGroupDao = (GroupDao) DaoManager.getInstance().getDao("GROUP");
        mThemeDao = (ThumbnailDao) DaoManager.getInstance().getDao("THEME");
        mAlarmManager = RemindManager.getInstance();
        mSyncServer = new SyncServerImpl(mSyncServerCallback);
        mAttachmentUploadServer = new AttachmentUploadServerImpl(mUploadAttachmentCallback);
        mUploadCoreServer = new UploadServerCoreImpl(mUploadCoreCallback);
        mUploadPropertyServer = new UploadServerPropertyImpl(mUploadPropertyCallback);
        mUploadDeleteServer = new UploadServerDeleteImpl(mUploadDeleteCallback);
        mUploadDeleteNoteServer = new UploadServerUpdateDeleteImpl(mUploadUpdateDeleteCallback);
        mGroupUploadServer = new GroupUploadServerImpl(mGroupUploadCallback);
        mCommitFileKeyServer = new CommitFileKeyServerImpl(mCommitFileKeyCallback);

        // Restores the stored session. If a user is present, old trashed data is purged on a
        // background thread, the token is checked, and a full round of download and uploads is
        // requested.
        mUserBean = mUserDao.getUser();
        if (mUserBean != null) {
            clearOldNotes(mUserBean.getId());
            validToken(mUserBean.getToken());
            requestSync();
        }
        // The receiver is registered last. Its first broadcast may call sync, which needs
        // mUserBean already loaded.
        registerBroadcast();
    }

    private String getCountry() {
        return PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.COUNTRY, "cn");
    }

    /**
     * Applies the client's resolution of a content conflict. The JSON NoteInfo takes the server
     * version and update time recorded by checkNoteCoreConflict, the token argument is written as
     * its user id and used as the owner for isLocked, and it is saved under the lock. Example: an
     * entry {7, t} makes the saved version 7, and the reply code is 0. When no entry exists,
     * because the note was never checked or the entry was already used, nothing is saved and the
     * code is -1.
     */
    @Override
    public void applyNoteCoreConflict(String token, String note, INoteServiceCallback callback) {
        boolean isConflicted = false;
        NoteInfo noteInfo = GsonUtils.fromJson2(note, NoteInfo.class);
        if (mConflictNoteMap.containsKey(noteInfo.getId())) {
            Object[] versionContent = mConflictNoteMap.remove(noteInfo.getId());
            isConflicted = true;
            // The casts unbox the Integer and Long that were autoboxed into the Object[] by
            // checkNoteCoreConflict.
            noteInfo.setVersion((int) versionContent[0]);
            noteInfo.setUpdateTime((long) versionContent[1]);
            noteInfo.setUserId(token);
            synchronized (mNoteDbLock) {
                mNoteDao.saveTag(noteInfo);
                mNoteDao.isLocked(token, noteInfo.getId());
            }
        }
        if (isConflicted) {
            handleCallback(callback, null, 0);
        } else {
            handleCallback(callback, null, -1);
        }
    }

    /**
     * Starts at most one cleanup thread at a time. A call while the previous thread is still alive
     * is ignored. The synchronized block makes the check and the start one step when two binder
     * threads call at once.
     */
    @Override
    public void checkAndClearOldNetworkLogs() {
        synchronized (this) {
            if (mCheckAndClearOldLogsSingleThread == null || !mCheckAndClearOldLogsSingleThread.isAlive()) {
                mCheckAndClearOldLogsSingleThread = new Thread() {
                    @Override
                    public void run() {
                        NoteServiceApi.syncCheckAndClearOldNetworkLogs();
                    }
                };

                mCheckAndClearOldLogsSingleThread.start();
            }
        }
    }

    /**
     * Detects whether the server holds a newer content version than the local note. With no
     * content bookmark for the note, the code is 0 at once. Otherwise the server version is
     * fetched. If it differs from the local version, the server body is downloaded into the
     * conflict directory, CONFLICT_NOTE is broadcast with the file path, and the versions are
     * remembered for applyNoteCoreConflict. The callback gets 0 on no conflict or a ready conflict
     * file, -1 when the final rename fails, and the API code on a network failure.
     */
    @Override
    public void checkNoteCoreConflict(final String token, final String userId, final String noteId, INoteServiceCallback callback) {
        Bookmark bookmark;
        synchronized (mNoteDbLock) {
            bookmark = mNoteDao.findBookmark(userId, noteId);
        }
        if (bookmark == null) {
            handleCallback(callback, null, 0);
            return;
        }
        final INoteServiceCallback subCallback = callback;
        NoteServiceApi.getContentVersion(token, noteId, new NoteServiceApi.ApiCallbackAdapter<ContentVersion>() {

            @Override
            public void onSuccess(ContentVersion result) {
                // While the core uploader is sending this very note, the server version may be
                // changing because of that upload. The check reports no conflict instead of
                // comparing.
                if (TextUtils.equals(mUploadCoreServer.getUploadingNoteId(), noteId)) {
                    handleCallback(callback, null, 0);
                    return;
                }
                final int contentVersion = result.getContentVersion();
                final long contentUpdateTime = result.getUpdateTime();
                int dbContentVer;
                synchronized (mNoteDbLock) {
                    // countFolders gives the same value that createOrUpdateNoteCoreByUserId stores
                    // as the note's version, so here it serves as the local content version.
                    // Example: server 6 against local 6 gives code 0, while 6 against 5 starts the
                    // download.
                    dbContentVer = mNoteDao.countFolders(userId, noteId);
                }
                if (contentVersion == dbContentVer) {
                    handleCallback(callback, null, 0);
                } else {
                    Map<String, String> map = new HashMap<>();
                    String workDir = FileUtils.getConflictDir(AppBase.getInstance(), userId, noteId).getAbsolutePath();
                    final String noteConflictFilePath = FileUtils.getNoteDir(workDir);
                    // The parent of the note file inside the conflict directory is created first.
                    // Otherwise the download and the rename into it would fail.
                    if (!new File(noteConflictFilePath).getParentFile().exists()) {
                        new File(noteConflictFilePath).getParentFile().mkdirs();
                    }
                    // The body is downloaded under a name with a millisecond suffix, and it is
                    // renamed to the final path only on success. A partial download therefore
                    // never sits at noteConflictFilePath.
                    final String tempNoteConflictFilePath = noteConflictFilePath + ".temp" + System.currentTimeMillis();
                    // getNoteBody takes a map from note id to destination file, here holding this
                    // one note.
                    map.put(noteId, tempNoteConflictFilePath);
                    NoteServiceApi.getNoteBody(token, map, new NoteServiceApi.ApiCallbackAdapter<NoteBodyList>() {

                        @Override
                        public void onSuccess(NoteBodyList data) {
                            // The broadcast and the map entry happen only after the rename
                            // succeeds. applyNoteCoreConflict can only accept an id whose server
                            // copy exists at the broadcast path.
                            if (new File(tempNoteConflictFilePath).renameTo(new File(noteConflictFilePath))) {
                                Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE");
                                intent.putExtra("cn.norvavio.note.noteservice.NOTE_CONFLICT_PATH", noteConflictFilePath);
                                mContext.sendBroadcast(intent);
                                mConflictNoteMap.put(noteId, new Object[]{contentVersion, contentUpdateTime});
                                handleCallback(subCallback, null, 0);
                            } else {
                                handleCallback(subCallback, null, -1);
                            }
                            // The temp file is deleted in both outcomes. After a successful rename
                            // it no longer exists, and the delete simply returns false.
                            deleteTemp();
                        }

                        @Override
                        public void onFail(int code) {
                            handleCallback(subCallback, null, code);
                            deleteTemp();
                        }

                        private void deleteTemp() {
                            new File(tempNoteConflictFilePath).delete();
                        }

                    });
                }
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }

        });
    }

    @Override
    public void closeNote(String token, INoteServiceCallback callback) {
        // Clearing the id lets canSyncNoteBody and syncNotes handle this note again. The token is
        // not used.
        mCurrentOpenNoteId = null;
        handleCallback(callback, null, 0);
    }

    @Override
    public void restoreNotes(final String folderId, final List<String> nids, final INoteServiceCallback callback) {
        if (nids == null || nids.size() == 0) {
            handleCallback(callback, null, 0);
            return;
        }
        List<Label> labels;
        synchronized (mNoteDbLock) {
            labels = mNoteDao.listLabels(folderId);
        }

        // 先等待未完成的删除上传结束（上传在另一线程进行，按真实时间等待）
        if (labels.size() > 0) {
            // Pending labels for this owner mean deletions still waiting to be sent by the
            // update-delete uploader. Its upload is requested before the wait below.
            mUploadDeleteNoteServer.requestUpload();
            try {
                Thread.sleep(100);
                // The wait sleeps 100 ms first, then every 100 ms while isUploading is true, for
                // at most 300 more rounds. That is about 100 + 300 × 100 = 30,100 ms, after which
                // the restore goes ahead even if the upload is still running. An interrupt ends
                // the wait early, and the restore continues.
                int count = 0;
                while (mUploadDeleteNoteServer.isUploading() && count++ < 300) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty owner key means notes stored only locally. They are restored in the database
        // without any server call, and the reply is always 0.
        if (TextUtils.isEmpty(folderId)) {
            synchronized (mNoteDbLock) {
                List<NoteInfo> noteInfoList = mNoteDao.listTags(folderId, nids);
                restoreLocalNotes(folderId, noteInfoList);
            }
            handleCallback(callback, null, 0);
            return;
        }

        // The NoteApi calls below are synchronous and run on the calling binder thread. A
        // ResponseFailException from either call becomes code -1.
        try {
            String token;
            if (mUserBean == null) {
                token = null;
            } else {
                token = mUserBean.getToken();
            }
            ApiResponse restoreRes = NoteApi.getNoteInfo(token, nids);
            if (restoreRes.isSuccess()) {
                List<NoteInfoList.InfoItem> validNotes = ((NoteInfoList) restoreRes.data).getNoteInfos();
                List<String> validNids = new ArrayList<>(nids);
                List<String> deleteNids = new ArrayList<>();
                // Server items with status 2 are taken out of the restore set and reported back to
                // the client. Example: nids [a, b, c] with b at status 2 gives validNids [a, c]
                // and deleteNids [b].
                for (NoteInfoList.InfoItem validNote : validNotes) {
                    if (validNote.getStatus() == 2) {
                        validNids.remove(validNote.getNoteId());
                        deleteNids.add(validNote.getNoteId());
                    }
                }
                // When every note has status 2, the code is 1003, with the ids as data.
                if (validNids.size() == 0) {
                    handleCallback(callback, deleteNids, 1003);
                    return;
                }
                // When only some notes have status 2, the code is 1004, again with the status-2
                // ids. Nothing is restored, not even the remaining notes.
                if (validNids.size() != nids.size()) {
                    handleCallback(callback, deleteNids, 1004);
                    return;
                }

                ApiResponse restoreResponse = NoteApi.updateUserNotes(token, folderId, validNids);
                if (restoreResponse.isSuccess()) {
                    synchronized (mNoteDbLock) {
                        // The loop runs over nids, which here holds the same ids as validNids,
                        // because the size check above returned on any difference.
                        for (String nid : nids) {
                            NoteProperty noteProperty = mNoteDao.findFolder(folderId, nid);
                            // A missing property row is created, and a row only marked deleted is
                            // flipped back to 0. Any other existing row is left unchanged, but its
                            // reminder is still re-armed below.
                            if (noteProperty == null) {
                                noteProperty = new NoteProperty();
                                noteProperty.setNoteId(nid);
                                noteProperty.setUserId(folderId);
                                mNoteDao.saveFolder(noteProperty);
                            } else if (1 == noteProperty.getDeleted()) {
                                noteProperty.setDeleted(0);
                                mNoteDao.saveFolder(noteProperty);
                            }
                            long remindTime = noteProperty.getRemindTime();
                            int repeat = noteProperty.getRemindRepeat();
                            // A remind time of 0 cancels any alarm. Any other value schedules it
                            // again with the stored repeat mode.
                            if (0 == remindTime) {
                                mAlarmManager.cancelAlarm(nid);
                            } else {
                                mAlarmManager.scheduleReminder(nid, remindTime, repeat);
                            }
                        }
                        mNoteDao.hasAnyFolder(folderId, nids);
                    }
                    handleCallback(callback, null, 0);
                } else {
                    handleCallback(callback, null, restoreResponse.code);
                }
            } else {
                handleCallback(callback, null, restoreRes.code);
            }
        } catch (ResponseFailException e) {
            e.printStackTrace();
            handleCallback(callback, null, -1);
        }
    }

    /**
     * Restores local notes inside the caller's hold of mNoteDbLock. A note whose property row
     * exists and is not deleted is skipped whole: its bookmarks and alarm are untouched, but its
     * id still goes to hasAnyFolder at the end. Every other note gets a property row with deleted
     * 0, and both its content record and its property record get version + 1 with zeroed fail
     * counters.
     */
    private void restoreLocalNotes(String userId, List<NoteInfo> noteInfoList) {
        List<String> noteIdList = new ArrayList<>();
        for (NoteInfo noteInfo : noteInfoList) {
            String noteId = noteInfo.getId();
            // The id is added before the possible continue below, so the final hasAnyFolder call
            // sees every listed note, including skipped ones.
            noteIdList.add(noteId);
            NoteProperty noteProperty = mNoteDao.findFolder(userId, noteId);
            if (noteProperty == null) {
                noteProperty = new NoteProperty();
                noteProperty.setNoteId(noteId);
                noteProperty.setUserId(userId);
            } else {
                if (noteProperty.getDeleted() == 1) {
                    noteProperty.setDeleted(0);
                } else {
                    continue;
                }
            }
            mNoteDao.saveFolder(noteProperty);

            Bookmark bookmarkContent = mNoteDao.findBookmark(userId, noteId);
            if (bookmarkContent == null) {
                bookmarkContent = new Bookmark(noteId, userId, -1, 0L, 0);
            } else {
                bookmarkContent.setFailCount(0);
                bookmarkContent.setLastFailTime(0L);
                bookmarkContent.setVersion(bookmarkContent.getVersion() + 1);
            }
            mNoteDao.saveBookmark(bookmarkContent);

            // findBookmarkById returns the property upload record, the same kind that starNote,
            // setNoteGroup and setRemind bump. This class always stores it through removeBookmark,
            // as happens two lines below.
            Bookmark bookmarkProperty = mNoteDao.findBookmarkById(userId, noteId);
            if (bookmarkProperty == null) {
                bookmarkProperty = new Bookmark(noteId, userId, -1, 0L, 0);
            } else {
                bookmarkProperty.setFailCount(0);
                bookmarkProperty.setLastFailTime(0L);
                bookmarkProperty.setVersion(bookmarkProperty.getVersion() + 1);
            }
            mNoteDao.removeBookmark(bookmarkProperty);

            // add old reminder
            long remindAt = noteProperty.getRemindTime();
            int repeatMode = noteProperty.getRemindRepeat();
            if (0 == remindAt) {
                mAlarmManager.cancelAlarm(noteId);
            } else {
                mAlarmManager.scheduleReminder(noteId, remindAt, repeatMode);
            }
        }
        mNoteDao.hasAnyFolder(userId, noteIdList);
    }

    @Override
    public void syncAttachment(final String token, final String userId, final String nid, final String filename, final INoteServiceCallback callback) {
        NoteServiceApi.downloadFile(token, userId, nid, filename, new NoteServiceApi.ApiCallbackAdapter<Void>() {

            @Override
            public void onSuccess(Void result) {
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }
        });
    }

    @Override
    public void syncGroups(final String token, final String userId, boolean isForce, final INoteServiceCallback callback) throws RemoteException {
        final long lastSyncGroupTime = PersistentsMgr.getSharedStorage().getLong(PersistentPublicKeys.LAST_SYNC_GROUP_TIME, 0L);
        long currentTime = System.currentTimeMillis();
        long syncTime = 0L;
        if (!isForce && Math.abs(currentTime - lastSyncGroupTime) <= SYNC_ALL_DURATION) {
            syncTime = lastSyncGroupTime;
        }
        NoteServiceApi.getNoteGroup(token, syncTime, new NoteServiceApi.ApiCallbackAdapter<NoteGroupList>() {

            @Override
            public void onSuccess(NoteGroupList noteGroupListData) {
                // A null reply returns at once. The callback then gets no answer, and the stored
                // sync time is not moved.
                if (noteGroupListData == null) {
                    return;
                }
                List<NoteGroupList.GroupItem> notes = noteGroupListData.getGroups();
                if (notes != null && notes.size() != 0) {
                    for (NoteGroupList.GroupItem noteGroup : notes) {
                        NoteGroup noteGroup2 = mGroupDao.find(userId, noteGroup.getGroupId());
                        // A group unknown locally is taken only when the server gives it status 1.
                        // The group is filled from the server item and passed to mGroupDao.remove.
                        if (noteGroup2 == null) {
                            if (1 == noteGroup.getStatus()) {
                                NoteGroup group = new NoteGroup();
                                group.fillFromServer(noteGroup, 0, userId);
                                mGroupDao.remove(group);
                            }
                        } else if (noteGroup.getStatus() == 0 && noteGroup2.getStatus() == 0) {
                            NoteGroup group = new NoteGroup();
                            group.fillFromServer(noteGroup, 0, userId);
                            mGroupDao.remove(group);
                            Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.GROUP_DELETED");
                            intent.putExtra("cn.norvavio.note.noteservice.GROUP_ID", noteGroup.getGroupId());
                            mContext.sendBroadcast(intent);
                        } else if (noteGroup2.getDirty() == 0) {
                            NoteGroup group = new NoteGroup();
                            group.fillFromServer(noteGroup, 0, userId);
                            mGroupDao.remove(group);
                        }
                    }
                    // GROUP_SYNC_SUCCESS is sent only when the reply listed at least one group.
                    mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.GROUP_SYNC_SUCCESS"));
                }
                // false skips the download server and asks only the upload servers, before the new
                // sync time is stored.
                requestSync(false);
                PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_SYNC_GROUP_TIME, noteGroupListData.getServerTime());
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }
        });
    }

    @Override
    public void syncNotes(final String token, final String userId, boolean isForce, final INoteServiceCallback callback) throws RemoteException {
        final long lastSyncNoteTime = PersistentsMgr.getSharedStorage().getLong(PersistentPublicKeys.LAST_SYNC_NOTE_TIME, 0L);
        long currentTime = System.currentTimeMillis();
        long syncTime = 0L;
        if (!isForce && Math.abs(currentTime - lastSyncNoteTime) <= SYNC_ALL_DURATION) {
            syncTime = lastSyncNoteTime;
        }
        NoteServiceApi.getNoteVersion(token, syncTime, new NoteServiceApi.ApiCallbackAdapter<NoteList>() {

            @Override
            public void onSuccess(NoteList noteListData) {
                // A null reply returns without answering the callback and without a requestSync.
                if (noteListData == null) {
                    Log.d("noteDev", "NoteServiceImp NoteServiceApi.getNoteVersion callBack on call noteVersionsResponse is null");
                    return;
                }
                List<NoteList.NoteItem> notes = noteListData.getNotes();
                boolean hasIncomplete = false;
                synchronized (mNoteDbLock) {
                    if (notes != null && notes.size() != 0) {
                        for (NoteList.NoteItem note : notes) {
                            // The note open in the client is skipped, and it marks the run
                            // incomplete.
                            if (!mSyncServerCallback.canSyncNoteBody(note.getNoteId())) {
                                hasIncomplete = true;
                                continue;
                            }
                            // Status 2 removes the note locally through removeNotes. It re-enters
                            // mNoteDbLock, which is already held here.
                            if (note.getStatus() == 2) {
                                List<String> idList = new ArrayList<>();
                                idList.add(note.getNoteId());
                                removeNotes(userId, idList);
                                continue;
                            } else if ((note.getStatus() == 0)) {
                                Note lnote = mNoteDao.findNote(userId, note.getNoteId());
                                if (lnote == null) {
                                    continue;
                                }
                                Bookmark bcontent = mNoteDao.findBookmark(userId, note.getNoteId());
                                Bookmark bpropert = mNoteDao.findBookmarkById(userId, note.getNoteId());
                                if (bcontent == null && bpropert == null) {
                                    NoteProperty folder = lnote.getNoteProperty();
                                    if (folder != null && folder.getDeleted() == 0) {
                                        folder.setDeleted(1);
                                        mNoteDao.saveFolder(folder);
                                        if (folder.getRemindTime() != 0) {
                                            mAlarmManager.cancelAlarm(folder.getNoteId());
                                        }
                                        mNoteDao.isShared(userId, note.getNoteId());
                                        NoteInfo noteInfo = lnote.getNoteInfo();
                                        String path = FileUtils.getUserDir(mContext, userId, noteInfo.getId()).getAbsolutePath();
                                        List<String> listFilePaths = NoteFileLister.listFilePaths(path);
                                        if (listFilePaths != null && listFilePaths.size() != 0) {
                                            mAttachmentDao.deleteByPaths(listFilePaths);
                                        }
                                        Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.NOTE_DELETED");
                                        intent.putExtra("cn.norvavio.note.noteservice.NOTE_ID", note.getNoteId());
                                        mContext.sendBroadcast(intent);
                                    }
                                    continue;
                                }
                            } else {
                                // For any other status with no pending content record, a
                                // NoteSyncBean is built or reused, and each nonzero server version
                                // replaces the stored one. A zero version from the server leaves
                                // that side unchanged. A pending content record falls through and
                                // marks the run incomplete.
                                Bookmark bContent = mNoteDao.findBookmark(userId, note.getNoteId());
                                if (bContent == null) {
                                    NoteSyncBean noteSyncBean = mNoteDao.findSetting(userId, note.getNoteId());
                                    if (noteSyncBean == null) {
                                        noteSyncBean = new NoteSyncBean();
                                    }
                                    if (note.getContentVersion() != 0) {
                                        noteSyncBean.setContentVersion(note.getContentVersion());
                                    }
                                    if (note.getPropertyVersion() != 0) {
                                        noteSyncBean.setPropertyVersion(note.getPropertyVersion());
                                    }
                                    NoteInfo noteInfo = mNoteDao.findTag(userId, note.getNoteId());
                                    if (noteInfo == null) {
                                        noteInfo = new NoteInfo();
                                        noteInfo.setId(note.getNoteId());
                                        noteInfo.setUserId(userId);
                                    }
                                    NoteProperty folder = mNoteDao.findFolder(userId, note.getNoteId());
                                    if (folder == null) {
                                        folder = new NoteProperty();
                                        folder.setNoteId(note.getNoteId());
                                        folder.setUserId(userId);
                                    }

                                    // The note is queued when either nonzero server version
                                    // differs from the local one. Example: server content 5
                                    // against local 4 queues it, and a server property version of
                                    // 0 is not compared at all. A locally deleted note is
                                    // undeleted first, so the download shows it again.
                                    if ((note.getContentVersion() != 0 && noteInfo.getVersion() != note.getContentVersion())
                                            || (note.getPropertyVersion() != 0 && folder.getVersion() != note.getPropertyVersion())) {
                                        if (folder.getDeleted() == 1) {
                                            folder.setDeleted(0);
                                            mNoteDao.saveFolder(folder);
                                            mNoteDao.existsTag(userId, note.getNoteId());
                                            mNoteDao.hasFolder(userId, note.getNoteId());
                                        }
                                        noteSyncBean.setNoteInfo(noteInfo);
                                        noteSyncBean.setNoteProperty(folder);
                                        mNoteDao.saveSetting(noteSyncBean);
                                    } else {
                                        // With equal versions, a status-1 note that is deleted
                                        // locally is undeleted only when it has neither a pending
                                        // delete record nor a label. Otherwise the local deletion
                                        // is still waiting to be sent and must stay.
                                        if (note.getStatus() == 1 && folder.getDeleted() == 1) {
                                            NoteDeleteBean delete = mNoteDao.findDocument(userId, note.getNoteId());
                                            Label label = mNoteDao.findLabel(userId, note.getNoteId());
                                            if (delete == null && label == null) {
                                                folder.setDeleted(0);
                                                mNoteDao.saveFolder(folder);
                                            }
                                        }
                                    }
                                    continue;
                                }
                            }
                            hasIncomplete = true;
                        }
                    }
                }

                requestSync();
                if (!hasIncomplete) {
                    PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_SYNC_NOTE_TIME, noteListData.getServerTime());
                }
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }
        });
    }

    /**
     * Sends one reply to the client. Non-null data goes first through onHandleData as JSON under
     * CODE_OK, and then onSuccess is called for code 0 or onError for any other code. Void has no
     * instances, so any non-null data is sent, even alongside an error code. A RemoteException, as
     * when the client process is gone, is only logged.
     */
    private <T> void handleCallback(INoteServiceCallback callback, T data, int code) {
        try {
            if (data != null && data instanceof Void == false) {
                callback.onHandleData(toBundle("cn.norvavio.note.noteservice.CODE_OK", data));
            }
            if (code == 0) {
                callback.onSuccess();
            } else {
                // The error Bundle carries the int code serialized by GsonUtils as its KEY_RESULT,
                // so the client reads the code back from JSON text.
                callback.onError(toBundle("cn.norvavio.note.noteservice.CODE_ERROR", code));
                handleErrorCode(code);
            }
        } catch (RemoteException e) {
            LogUtil2.warn(TAG, "handleCallback e:" + e.getMessage());
        }
    }

    private void handleErrorCode(int noteServerError) {
        // Code -2010 makes a signed-in service broadcast USER_NOT_LOGIN. validToken reacts to the
        // same code in the same way.
        if (noteServerError == -2010) {
            if (mUserBean != null) {
                mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.USER_NOT_LOGIN"));
            }
        }
    }

    /**
     * KEY_STATUS_CODE always holds the given status string. The result key is written only for
     * non-null data, and the message key only for a non-empty msg. The two-argument overload
     * passes null for msg.
     */
    private <T> Bundle toBundle(String code, T data, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("cn.norvavio.note.noteservice.KEY_STATUS_CODE", code);
        if (data != null && data instanceof Void == false) {
            bundle.putString("cn.norvavio.note.noteservice.KEY_RESULT", GsonUtils.toJson2(data));
        }
        if (!TextUtils.isEmpty(msg)) {
            bundle.putString("cn.norvavio.note.noteservice.KEY_RESULT_ERR_MSG", msg);
        }
        return bundle;
    }

    private <T> Bundle toBundle(String code, T data) {
        return toBundle(code, data, null);
    }

    /**
     * Stores a batch of notes parsed from JSON as given. No upload records are created and
     * requestSync is not called, so nothing is sent to the server by this call.
     */
    @Override
    public void createNoteBatch(String notesJson, INoteServiceCallback callback) {
        List<Note> notes = GsonUtils.fromJsonList(notesJson, new TypeToken<List<Note>>() {
        });
        synchronized (mNoteDbLock) {
            mNoteDao.saveNotes(notes);
        }
        handleCallback(callback, null, 0);
    }

    private void initConfig(String countryTag) {
        InitConfig config = new InitConfig();
        boolean isChina;
        // A null country counts as "cn", and any other tag selects the second set of server URLs.
        if (countryTag == null || countryTag.equals("cn")) {
            isChina = true;
        }else {
            isChina = false;
        }
        // The three server URLs switch together by region. The remaining values are fixed or come
        // from DeviceInfo, and initializeEnv applies them to all later NoteServiceApi calls.
        config.setNoteServerUrl(isChina?ServerConfig.noteServer:ServerConfig.noteServerEn);
        config.setAccountServerUrl(isChina?ServerConfig.accountServer:ServerConfig.accountServerEn);
        config.setS3RedirectUrl(isChina?ServerConfig.s3RedirectServer:ServerConfig.s3RedirectServerEn);
        config.setLogFolder(CacheDirs.getNetworkLogDir(mContext).getPath());
        config.setAppChannel("cn00569");
        config.setAppVersion("1.8.9");
        config.setDeviceId(DeviceInfo.getDeviceId());
        config.setDeviceName(DeviceInfo.getDeviceName());
        config.setDeviceType("android");
        config.setAcceptLanguage(DeviceInfo.getLocaleTag());
        config.setxPlatform(DeviceInfo.getOsVersion());
        config.setxPlatformLanguage(DeviceInfo.getLocaleTag());
        config.setDebug(false);
        NoteServiceApi.initializeEnv(config);
    }

    private void registerBroadcast() {
        // Listens for three actions: moving to the background, moving to the foreground, and
        // connectivity changes. Each of them can start an incremental sync.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROAD_CAST_ENTER_BACK_STAGE");
        filter.addAction("BROAD_CAST_ENTER_FRONT_STAGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * A receiver registered without a handler runs onReceive on the main thread. The sync it
     * starts is asynchronous through NoteServiceApi, so this thread is not held for the network
     * round trip.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil2.error(TAG, "NoteServiceImpl BroadcastAction:" + action);
            switch (action) {
                case "BROAD_CAST_ENTER_BACK_STAGE":
                    sync();
                    break;
                case "BROAD_CAST_ENTER_FRONT_STAGE":
                    Log.d("wpsNote", "NoteServiceImpl 收到 ENTER_FRONT_STAGE action");
                    sync();
                    validToken();
                    break;
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    boolean isConnected = NetworkUtil.isConnectedToNetwork(mContext);
                    // On a disconnect nothing is done. Only a change that leaves the device
                    // connected starts a sync.
                    if (!isConnected) {
                        LogUtil2.error(TAG, "网络断开");
                        return;
                    }
                    LogUtil2.error(TAG, "网络连接");
                    sync();
                    break;
                default:
                    break;
            }
        }

        // Returns quietly when no user is signed in or the token is empty, then calls the outer
        // validToken. The explicit NoteServiceImpl.this is needed because this private method has
        // the same name.
        private void validToken() {
            String rawToken = null;
            if (mUserBean == null) {
                return;
            } else {
                rawToken = mUserBean.getToken();
            }
            if (TextUtils.isEmpty(rawToken)) {
                return;
            }
            NoteServiceImpl.this.validToken(rawToken);
        }

        // Syncs only when both the user id and the token are non-empty. isForce is false, so both
        // syncs are incremental when the last sync is within 24 h. A fresh NoteServiceCallback
        // instance receives each result.
        private void sync() {
            String userId;
            String rawToken;
            if (mUserBean == null) {
                userId = null;
            } else {
                userId = mUserBean.getId();
            }
            if (mUserBean == null) {
                rawToken = null;
            } else {
                rawToken = mUserBean.getToken();
            }
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(rawToken)) {
                return;
            }
            try {
                NoteServiceImpl.this.syncNotes(rawToken, userId, false, new NoteServiceCallback());
                NoteServiceImpl.this.syncGroups(rawToken, userId, false, new NoteServiceCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The no-argument form also asks the download server to run.
     */
    private void requestSync() {
        requestSync(true);
    }

    private void requestSync(boolean isNeedSyncServer) {
        // While no user is signed in, neither downloads nor uploads are requested.
        if (mUserBean == null) {
            return;
        }
        // Callers pass false after group sync and login, which asks only the seven upload servers.
        if (isNeedSyncServer) {
            mSyncServer.requestSync();
        }
        mUploadCoreServer.requestUpload();
        mUploadPropertyServer.requestUpload();
        mUploadDeleteServer.requestUpload();
        mUploadDeleteNoteServer.requestUpload();
        mAttachmentUploadServer.requestUpload();
        mGroupUploadServer.requestUpload();
        mCommitFileKeyServer.requestUpload();
    }

    /**
     * Removes notes from the database and the disk. noteInfoList is read under the lock before the
     * four bulk DAO calls, and the per-note cleanup below works from that snapshot. Only ids that
     * had a NoteInfo row get alarm cancelation, attachment-queue pruning and file deletion.
     */
    private void removeNotes(String userId, List<String> idList) {
        List<NoteInfo> noteInfoList;
        synchronized (mNoteDbLock) {
            noteInfoList = mNoteDao.listTags(userId, idList);
            mNoteDao.deleteIds(userId, idList);
            mNoteDao.restoreIds(userId, idList);
            mNoteDao.updateIds(userId, idList);
            mNoteDao.hasAnyFolder(userId, idList);
        }

        for (NoteInfo noteInfo : noteInfoList) {
            mAlarmManager.cancelAlarm(noteInfo.getId());
            mNoteDao.existsTag(userId, noteInfo.getId());
            mNoteDao.hasFolder(userId, noteInfo.getId());
            mNoteDao.isShared(userId, noteInfo.getId());
            String path = FileUtils.getUserDir(mContext, userId, noteInfo.getId()).getAbsolutePath();
            // Queued attachment uploads for files under the note's directory are dropped before
            // deleteNoteFile removes that directory.
            List<String> listFilePaths = NoteFileLister.listFilePaths(path);
            if (listFilePaths != null && listFilePaths.size() != 0) {
                mAttachmentDao.deleteByPaths(listFilePaths);
            }
            deleteNoteFile(userId, noteInfo);
        }
    }

    /**
     * Purges old local data on AsyncTask.THREAD_POOL_EXECUTOR, so it runs in parallel with the
     * constructor's other work. For each property row of the user, the newer of the NoteInfo and
     * property update times decides the age.
     */
    private void clearOldNotes(String userId) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String userId = params[0];
                long currentTimeMillis = System.currentTimeMillis();
                synchronized (mNoteDbLock) {
                    List<NoteProperty> listFolders = mNoteDao.listFolders(userId);
                    for (NoteProperty folder : listFolders) {
                        String noteid = folder.getNoteId();
                        NoteInfo noteInfo = mNoteDao.findTag(userId, noteid);
                        long updateTime;
                        if (noteInfo == null) {
                            updateTime = folder.getUpdateTime();
                        } else {
                            updateTime = Math.max(noteInfo.getUpdateTime(), folder.getUpdateTime());
                        }
                        // 30 天
                        if (Math.abs(currentTimeMillis - updateTime) <= 2592000000L) {
                            continue;
                        }
                        mNoteDao.hasLabel(userId, noteid);
                        if (noteInfo != null) {
                            deleteNoteFile(userId, noteInfo);
                        }
                    }
                }
                // Invalid groups older than the same 30 days are deleted in one deleteAll call.
                // This part runs outside mNoteDbLock.
                List<NoteGroup> invalidGroups = mGroupDao.listInvalid(userId);
                List<String> groups = new ArrayList<>();
                for (NoteGroup noteGroup : invalidGroups) {
                    if (Math.abs(currentTimeMillis - noteGroup.getUpdateTime()) <= 2592000000L) {
                        continue;
                    }
                    groups.add(noteGroup.getId());
                }
                if (groups.size() != 0) {
                    mGroupDao.deleteAll(userId, groups);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    private void deleteNoteFile(String userId, NoteInfo noteInfo) {
        // A null NoteInfo leaves everything in place. Otherwise the note's user directory is
        // deleted recursively, and its thumbnail file is deleted when it has a name.
        if (noteInfo == null) {
            return;
        }
        cn.norvavio.note.base.util.FileUtils.deleteRecursively(FileUtils.getUserDir(mContext, userId, noteInfo.getId()));
        if (!TextUtils.isEmpty(noteInfo.getThumbnail())) {
            new File(FileUtils.getThumbnailsDir(mContext), noteInfo.getThumbnail()).delete();
        }
    }

    private boolean isThemeValid(ThemeInfo theme) {
        // A theme counts as usable only when its id, thumbnail, all 13 filling colors, all 5 text
        // colors, url and md5 are non-empty and it has at least 3 previews. The caller checks for
        // null before calling.
        if (TextUtils.isEmpty(theme.getId()) ||
                TextUtils.isEmpty(theme.getThumbnail()) ||
                TextUtils.isEmpty(theme.getFillingColor1()) ||
                TextUtils.isEmpty(theme.getFillingColor2()) ||
                TextUtils.isEmpty(theme.getFillingColor3()) ||
                TextUtils.isEmpty(theme.getFillingColor4()) ||
                TextUtils.isEmpty(theme.getFillingColor5()) ||
                TextUtils.isEmpty(theme.getFillingColor6()) ||
                TextUtils.isEmpty(theme.getFillingColor7()) ||
                TextUtils.isEmpty(theme.getFillingColor8()) ||
                TextUtils.isEmpty(theme.getFillingColor9()) ||
                TextUtils.isEmpty(theme.getFillingColor10()) ||
                TextUtils.isEmpty(theme.getFillingColor11()) ||
                TextUtils.isEmpty(theme.getFillingColor12()) ||
                TextUtils.isEmpty(theme.getFillingColor13()) ||
                TextUtils.isEmpty(theme.getTxtColor1()) ||
                TextUtils.isEmpty(theme.getTxtColor2()) ||
                TextUtils.isEmpty(theme.getTxtColor3()) ||
                TextUtils.isEmpty(theme.getTxtColor4()) ||
                TextUtils.isEmpty(theme.getTxtColor5()) ||
                theme.getPreviews() == null ||
                theme.getPreviews().size() < 3 ||
                TextUtils.isEmpty(theme.getUrl()) ||
                TextUtils.isEmpty(theme.getMd5())
                ) {
            return false;
        }
        return true;
    }

    @Override
    public void downloadTheme(String path, String token, String downloadUrl, String md5, final INoteServiceCallback callback) {
        NoteServiceApi.downloadSkinResources(path, token, downloadUrl, md5, new NoteServiceApi.ApiCallbackAdapter<Void>() {

            @Override
            public void onSuccess(Void result) {
                handleCallback(callback, null, 0);
            }

            @Override
            public void onProgress(long total, long current) {
                try {
                    callback.onProgress(total, current);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }
        });
    }

    @Override
    public void readDefaultThemePreviews(final INoteServiceCallback callback) {
        NoteServiceApi.listDefaultPreviewsInfo(new NoteServiceApi.ApiCallbackAdapter<ResourceInfoList>() {

            @Override
            public void onSuccess(ResourceInfoList resourceInfoList) {
                onReadThemePreviewsSuccess(resourceInfoList, callback);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }

        });
    }

    /**
     * Collects the non-empty resource URLs in server order. A null or empty resource list gives an
     * empty list, which is still non-null, so the client receives "[]" through onHandleData.
     */
    private void onReadThemePreviewsSuccess(ResourceInfoList resourceInfoList, INoteServiceCallback callback) {
        List<String> list = new ArrayList<>();
        List<ResourceInfo> resourceInfos = resourceInfoList.getResourceInfos();
        if (resourceInfos != null && !resourceInfos.isEmpty()) {
            for (ResourceInfo resourceInfo : resourceInfos) {
                String url = resourceInfo.getResourceUrl();
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                list.add(url);
            }
        }
        handleCallback(callback, list, 0);
    }

    @Override
    public void readOnlineThemes(final INoteServiceCallback callback) {
        NoteServiceApi.listSkinThumbnailsInfo(new NoteServiceApi.ApiCallbackAdapter<ResourceInfoList>() {
            @Override
            public void onSuccess(ResourceInfoList result) {
                List<ThemeInfo> themeList = new ArrayList<ThemeInfo>();
                List<ResourceInfo> resourceInfos = result.getResourceInfos();
                if (resourceInfos != null && !resourceInfos.isEmpty()) {
                    for (ResourceInfo resourceInfo : resourceInfos) {
                        UserMetadata userMetaData = resourceInfo.getUserMetadata();
                        if (userMetaData == null) {
                            continue;
                        }
                        ThemeInfo theme = GsonUtils.fromJson2(GsonUtils.getGson().toJson(userMetaData), ThemeInfo.class);
                        if (theme != null) {
                            if (isThemeValid(theme)) {
                                themeList.add(theme);
                            }
                        }
                    }
                }
                handleCallback(callback, themeList, 0);
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }

        });
    }

    @Override
    public void login(String userName, String password, final String country, final INoteServiceCallback callback) {
        initConfig(country);
        NoteServiceApi.login(userName, password, new NoteServiceApi.ApiCallbackAdapter<Session>() {
            @Override
            public void onSuccess(Session session) {
                afterLogin(session, country, callback);
            }

            @Override
            public void onFail(int code) {
                handleCallback(callback, null, code);
            }
        });
    }

    @Override
    public void loginByAuthResult(String authResult, final String country,  final INoteServiceCallback callback) {
        initConfig(country);
        NoteServiceApi.getExchange(
                authResult,
                new NoteServiceApi.ApiCallbackAdapter<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        afterLogin(session, country, callback);
                    }

                    @Override
                    public void onFail(int code) {
                        handleCallback(callback, null, code);
                    }
                }
        );
    }

    @Override
    public void loginFromThirdParty(
            String thirdPartyType, String openid, String accessToken,
            String nickName, String picUrl, boolean isFemale, final String country,
            final INoteServiceCallback callback
    ) {
        initConfig(country);
        NoteServiceApi.loginFromThirdParty(
            thirdPartyType,
                openid,
                accessToken,
                nickName,
                picUrl,
                isFemale,
                new NoteServiceApi.ApiCallbackAdapter<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        afterLogin(session, country, callback);
                    }

                    @Override
                    public void onFail(int code) {
                        handleCallback(callback, null, code);
                    }
                }
        );
    }

    @Override
    public void loginFromTwice(String loginJson, String country, INoteServiceCallback callback) {
        UserProfile profile;
        String ssid;
        try {
            JSONObject object = new JSONObject(loginJson);
            profile = GsonUtils.fromJson2(object.getJSONObject("userProfile").toString(), UserProfile.class);
            ssid = object.getString("ssid");
            WebLoginHelper.saveLoginProfile(profile);
        } catch (JSONException e) {
            e.printStackTrace();
            handleCallback(callback, null, -1);
            return;
        }
        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.COUNTRY, country);
        // The account id is the profile's userid passed through LocaleUtils.localizeLanguage with
        // the country. The same derived id is used for statistics, for the stored user and for all
        // migrated rows.
        String userId = LocaleUtils.localizeLanguage(profile.userid, country);
        Statistics.setAccountId2(userId);

        UserInfo user = new UserInfo();
        user.setId(userId);
        user.setToken(ssid);
        user.setAvatar(profile.pic);
        user.setNickname(profile.nickname);
        mUserDao.saveUser(user);
        // The reminder reset waits for the next onSyncOver, after the download has brought in the
        // account's notes.
        mNeedResetRemindAfterSync = true;
        // 把未登录时的本地笔记迁移到当前账号下
        synchronized (mNoteDbLock) {
            // Notes stored without a user id (created while signed out) are moved to this account.
            // Each note's directory is renamed to the account's directory, and a failed rename is
            // recorded as a statistics event. Otherwise the old directory is then removed. Pending bookmarks
            // and labels are reassigned with their failure counters reset, so they upload right
            // away.
            List<Note> notes = mNoteDao.listNotesInFolder(null);
            if (notes != null && notes.size() != 0) {
                List<String> idList = new ArrayList<>();
                List<AttachmentBean> attachments = new ArrayList<>();
                for (Note note : notes) {
                    NoteInfo noteInfo = note.getNoteInfo();
                    // Both halves of the note are relabeled in memory with the new user id. They
                    // are written back by saveNotes after the old rows are removed.
                    noteInfo.setUserId(userId);
                    note.getNoteProperty().setUserId(userId);
                    String noteId = noteInfo.getId();
                    idList.add(noteId);
                    if (!FileUtils.getUserDir(mContext, null, noteId).renameTo(FileUtils.getUserDir(mContext, userId, noteId))) {
                        Statistics.recordEvent("after_login_rename_folder_fail");
                    } else {
                        cn.norvavio.note.base.util.FileUtils.deleteRecursively(FileUtils.getUserDir(mContext, null, noteId));
                    }
                    Bookmark bContent = mNoteDao.findBookmark(null, noteId);
                    if (bContent != null) {
                        bContent.setUserId(userId);
                        bContent.setLastFailTime(0L);
                        bContent.setFailCount(0);
                        mNoteDao.isLocked(null, noteId);
                        mNoteDao.saveBookmark(bContent);
                    }
                    Bookmark bPropert = mNoteDao.findBookmarkById(null, noteId);
                    if (bPropert != null) {
                        bPropert.setUserId(userId);
                        bPropert.setLastFailTime(0L);
                        bPropert.setFailCount(0);
                        mNoteDao.existsFolder(null, noteId);
                        mNoteDao.removeBookmark(bPropert);
                    }
                    Label label = mNoteDao.findLabel(null, noteId);
                    if (label != null) {
                        label.setUserId(userId);
                        label.setLastFailTime(0L);
                        label.setFailCount(0);
                        mNoteDao.hasFolder(null, noteId);
                        mNoteDao.saveLabel(label);
                    }

                    // Files now under the account's directory, and an existing thumbnail, are
                    // queued for upload under the new user. listFilePathsWithNames gives [path,
                    // name] pairs.
                    List<String[]> listFilePaths = NoteFileLister.listFilePathsWithNames(FileUtils.getUserDir(mContext, userId, noteId).getAbsolutePath());
                    if (listFilePaths != null && listFilePaths.size() != 0) {
                        for (String[] filePath : listFilePaths) {
                            AttachmentBean attachment = new AttachmentBean();
                            attachment.setPath(filePath[0]);
                            attachment.setFileName(filePath[1]);
                            attachment.setUserId(userId);
                            attachments.add(attachment);
                        }
                    }

                    if (!TextUtils.isEmpty(noteInfo.getThumbnail())) {
                        File thumbnail = new File(FileUtils.getThumbnailsDir(mContext), noteInfo.getThumbnail());
                        if (thumbnail.exists()) {
                            AttachmentBean attachment = new AttachmentBean();
                            attachment.setPath(thumbnail.getAbsolutePath());
                            attachment.setFileName(noteInfo.getThumbnail());
                            attachment.setUserId(userId);
                            attachments.add(attachment);
                        }
                    }
                }

                // The rows stored with a null user are removed by id first. Then the relabeled
                // notes are saved, and the collected attachments are inserted in one call.
                mNoteDao.deleteIds(null, idList);
                mNoteDao.saveNotes(notes);
                if (attachments.size() != 0) {
                    mAttachmentDao.insertAll(attachments);
                }
            }
        }

        // Groups stored with a null user get the new user id the same way: they are removed by id
        // under null and saved again. This runs outside mNoteDbLock.
        List<NoteGroup> noteGroups = mGroupDao.listValid((String) null);
        List<String> noteGroupId = new ArrayList<>();
        for (NoteGroup noteGroup : noteGroups) {
            noteGroup.setUserId(userId);
            noteGroupId.add(noteGroup.getId());
        }
        if (noteGroups.size() != 0) {
            mGroupDao.deleteAll(null, noteGroupId);
            mGroupDao.saveAll(noteGroups);
        }

        requestSync(false);
        // The session JSON is stored, and mUserBean is set before the LOGIN_SUCCESS broadcast and
        // the reply. Callbacks that read mUserBean then see the new account.
        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.USER_SESSION, GsonUtils.toJson2(user));
        mUserBean = user;
        mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS"));
        handleCallback(callback, null, 0);
    }

    /**
     * Finishes a password, auth-result or third-party login. The session's sid is the token, and
     * the user detail supplies the id, avatar and nickname. The steps then match loginFromTwice:
     * the country is stored, the id is localized, the user is saved, the reminder reset is set,
     * notes and groups with a null user are moved to the account, the session is stored, and
     * LOGIN_SUCCESS is broadcast. A failure fetching the detail returns its code, and nothing is
     * saved.
     */
    public void afterLogin(Session session, final String country, final INoteServiceCallback callback) {
        final String rawToken = session.getWpsSid();
        NoteServiceApi.getUserDetail(rawToken, new NoteServiceApi.ApiCallbackAdapter<cn.norvavio.sdk.account.session.UserInfo>() {

                    @Override
                    public void onSuccess(cn.norvavio.sdk.account.session.UserInfo userDetail) {
                        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.COUNTRY, country);
                        String userId = userDetail.userId;
                        userId = LocaleUtils.localizeLanguage(userId, country);
                        Statistics.setAccountId2(userId);

                        UserInfo user = new UserInfo();
                        user.setId(userId);
                        user.setToken(rawToken);
                        user.setAvatar(userDetail.picture);
                        user.setNickname(userDetail.nickname);
                        mUserDao.saveUser(user);
                        mNeedResetRemindAfterSync = true;
                        // 把未登录时的本地笔记迁移到当前账号下
                        synchronized (mNoteDbLock) {
                            List<Note> notes = mNoteDao.listNotesInFolder(null);
                            // With nothing stored under a null user there is nothing to migrate,
                            // and the empty branch falls through to the group step.
                            if (notes == null || notes.size() == 0) {
                            } else {
                                List<String> idList = new ArrayList<>();
                                List<AttachmentBean> attachments = new ArrayList<>();

                                for (Note note : notes) {
                                    NoteInfo noteInfo = note.getNoteInfo();
                                    noteInfo.setUserId(userId);
                                    NoteProperty folder = note.getNoteProperty();
                                    folder.setUserId(userId);
                                    String noteId = noteInfo.getId();
                                    idList.add(noteId);
                                    File localDir = FileUtils.getUserDir(mContext, null, noteId);
                                    File newDir = FileUtils.getUserDir(mContext, userId, noteId);
                                    // A failed directory rename is only recorded as an event. The
                                    // note is still relabeled, and its files stay under the
                                    // null-user directory.
                                    if (!localDir.renameTo(newDir)) {
                                        Statistics.recordEvent("after_login_rename_folder_fail");
                                    } else {
                                        cn.norvavio.note.base.util.FileUtils.deleteRecursively(FileUtils.getUserDir(mContext, null, noteId));
                                    }
                                    Bookmark bContent = mNoteDao.findBookmark(null, noteId);
                                    if (bContent != null) {
                                        bContent.setUserId(userId);
                                        bContent.setLastFailTime(0L);
                                        bContent.setFailCount(0);
                                        mNoteDao.isLocked(null, noteId);
                                        mNoteDao.saveBookmark(bContent);
                                    }
                                    Bookmark bPropert = mNoteDao.findBookmarkById(null, noteId);
                                    if (bPropert != null) {
                                        bPropert.setUserId(userId);
                                        bPropert.setLastFailTime(0L);
                                        bPropert.setFailCount(0);
                                        mNoteDao.existsFolder(null, noteId);
                                        mNoteDao.removeBookmark(bPropert);
                                    }
                                    Label label = mNoteDao.findLabel(null, noteId);
                                    if (label != null) {
                                        label.setUserId(userId);
                                        label.setLastFailTime(0L);
                                        label.setFailCount(0);
                                        mNoteDao.hasFolder(null, noteId);
                                        mNoteDao.saveLabel(label);
                                    }

                                    List<String[]> listFilePaths = NoteFileLister.listFilePathsWithNames(FileUtils.getUserDir(mContext, userId, noteId).getAbsolutePath());
                                    if (listFilePaths != null && listFilePaths.size() != 0) {
                                        for (String[] filePath : listFilePaths) {
                                            AttachmentBean attachment = new AttachmentBean();
                                            attachment.setPath(filePath[0]);
                                            attachment.setFileName(filePath[1]);
                                            attachment.setUserId(userId);
                                            attachments.add(attachment);
                                        }
                                    }

                                    if (!TextUtils.isEmpty(noteInfo.getThumbnail())) {
                                        File thumbnail = new File(FileUtils.getThumbnailsDir(mContext), noteInfo.getThumbnail());
                                        if (thumbnail.exists()) {
                                            AttachmentBean attachment = new AttachmentBean();
                                            attachment.setPath(thumbnail.getAbsolutePath());
                                            attachment.setFileName(noteInfo.getThumbnail());
                                            attachment.setUserId(userId);
                                            attachments.add(attachment);
                                        }
                                    }
                                }

                                mNoteDao.deleteIds(null, idList);
                                mNoteDao.saveNotes(notes);
                                if (attachments.size() != 0) {
                                    mAttachmentDao.insertAll(attachments);
                                }
                            }
                        }

                        List<NoteGroup> noteGroups = mGroupDao.listValid((String) null);
                        List<String> noteGroupId = new ArrayList<>();
                        for (NoteGroup noteGroup : noteGroups) {
                            noteGroup.setUserId(userId);
                            noteGroupId.add(noteGroup.getId());
                        }
                        if (noteGroups.size() != 0) {
                            mGroupDao.deleteAll(null, noteGroupId);
                            mGroupDao.saveAll(noteGroups);
                        }

                        requestSync(false);
                        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.USER_SESSION, GsonUtils.toJson2(user));
                        mUserBean = user;
                        mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS"));
                        handleCallback(callback, null, 0);
                    }

                    @Override
                    public void onFail(int httpRetCode) {
                        handleCallback(callback, null, httpRetCode);
                    }
                }
        );

    }

    @Override
    public boolean isSignIn() {
        // Reports whether a user is currently held in mUserBean.
        return mUserBean != null;
    }

    @Override
    public String getOnlineUser() {
        // The returned JSON is the whole UserInfo, including its token.
        return mUserBean == null ? null : GsonUtils.toJson2(mUserBean);
    }

    @Override
    public void logout(final String token, final String userId, boolean isNetWork, final INoteServiceCallback callback) {
        if (!isNetWork) {
            afterLogout(userId);
            handleCallback(callback, null, 0);
            return;
        }

        NoteServiceApi.logout(token, new NoteServiceApi.ApiCallbackAdapter<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                afterLogout(userId);
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }
        });
    }

    /**
     * Clears the token through the user DAO, drops mUserBean so that callbacks stop returning
     * work, and removes the session, both sync times and the country. A later login therefore
     * starts with full syncs and the "cn" default. The user's notes and files stay, and only their
     * alarms are canceled. LOGOUT is broadcast last.
     */
    private void afterLogout(String userId) {
        mUserDao.clearUserToken(userId);
        mUserBean = null;
        Statistics.setAccountId2("");
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.USER_SESSION);
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.LAST_SYNC_NOTE_TIME);
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.LAST_SYNC_GROUP_TIME);
        PersistentsMgr.getSharedStorage().removeKey(PersistentPublicKeys.COUNTRY);
        synchronized (mNoteDbLock) {
            List<Note> notes = mNoteDao.listNotes(userId);
            for (Note note : notes) {
                NoteInfo noteInfo = note.getNoteInfo();
                mAlarmManager.cancelAlarm(noteInfo.getId());
            }
        }
        mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.LOGOUT"));
    }

    @Override
    public void deleteGroup(final String userId, final String groupId, final INoteServiceCallback callback) {
        // A group with an empty user id is deleted at once. A signed-in user's group is only
        // passed to markInvalid, and requestSync asks the group uploader, whose
        // onDeleteGroupSuccess completes it. clearOldNotes purges invalid groups once they are
        // older than 30 days.
        if (TextUtils.isEmpty(userId)) {
            mGroupDao.delete(userId, groupId);
        } else {
            mGroupDao.markInvalid(userId, groupId);
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    @Override
    public String getActiveTheme(String userId) {
        // Returns the user's active theme as JSON, or null when there is none.
        ThemeInfo themeActivated = mThemeDao.findThumbnail(userId);
        return themeActivated == null ? null : GsonUtils.toJson2(themeActivated);
    }

    @Override
    public void readIsExistTheme(String userId, String themeId, INoteServiceCallback callback) {
        // The boolean from hasThumbnail is sent as data with code 0.
        handleCallback(callback, mThemeDao.hasThumbnail(userId, themeId), 0);
    }

    @Override
    public void readLocalThemes(String userId, INoteServiceCallback callback) {
        handleCallback(callback, mThemeDao.listThumbnails(userId), 0);
    }

    @Override
    public void readGroupById(String userId, String groupId, INoteServiceCallback callback) {
        NoteGroup noteGroup = mGroupDao.find(userId, groupId);
        // A missing group gives -1 with no data.
        handleCallback(callback, noteGroup, noteGroup == null ? -1 : 0);
    }

    @Override
    public void readGroups(String userId, INoteServiceCallback callback) {
        handleCallback(callback, mGroupDao.listValid(userId), 0);
    }

    @Override
    public void readNoteById(String userId, String noteId, INoteServiceCallback callback) {
        Note note;
        int code;
        synchronized (mNoteDbLock) {
            // The lookup and the code are taken under the lock, while the reply is sent after
            // releasing it, so a slow client does not hold up database work.
            note = mNoteDao.findNote(userId, noteId);
            code = note == null ? -1 : 0;
        }
        handleCallback(callback, note, code);
    }

    @Override
    public void readIsExistNoteByUserIdWithGroupNoExist(String userId, List<String> noteIds, INoteServiceCallback callback) {
        boolean isExist;
        synchronized (mNoteDbLock) {
            // Replies with the boolean that removeIds returns for these ids, always with code 0.
            isExist = mNoteDao.removeIds(userId, noteIds);
        }
        handleCallback(callback, isExist, 0);
    }


    @Override
    public void setNoteGroup(String userId, String nid, String groupId, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            setNoteGroup(userId, nid, groupId);
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    @Override
    public void setNotesGroup(String userId, List<String> nids, String groupId, INoteServiceCallback callback) {
        // All notes are changed within one hold of the lock, and one requestSync follows.
        synchronized (mNoteDbLock) {
            for (String nid : nids) {
                setNoteGroup(userId, nid, groupId);
            }
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    /**
     * Sets the group, clears any reminder through cancelRemind, and stamps and saves the property.
     * It then bumps the property upload record: a new record starts at -1, so the first bump gives
     * 0. The version lets the property uploader's onUploadSuccess tell whether the uploaded
     * snapshot is still current. Example: with record 3 in flight, a star change makes it 4, so
     * success for 3 leaves the record pending.
     */
    private void setNoteGroup(String userId, String nid, String groupId) {
        NoteProperty property = mNoteDao.findFolder(userId, nid);
        if (property == null) {
            property = new NoteProperty();
            property.setNoteId(nid);
            property.setUserId(userId);
        }
        property.setGroupId(groupId);
        cancelRemind(property);
        property.setUpdateTime(System.currentTimeMillis());
        mNoteDao.saveFolder(property);

        Bookmark propertyNote = mNoteDao.findBookmarkById(userId, nid);
        if (propertyNote == null) {
            propertyNote = new Bookmark();
            propertyNote.setNoteId(nid);
            propertyNote.setUserId(userId);
            propertyNote.setVersion(-1);
        }
        propertyNote.setVersion(propertyNote.getVersion() + 1);
        propertyNote.setLastFailTime(0L);
        propertyNote.setFailCount(0);
        mNoteDao.removeBookmark(propertyNote);
    }

    // 设置提醒时取消分组
    private void cancelGroup(NoteProperty property) {
        // A note keeps either a reminder or a group, not both. The group is cleared only when a
        // nonzero remind time is set, so setting remindAt to 0 keeps the group.
        if (0L != property.getRemindTime() && !TextUtils.isEmpty(property.getGroupId())) {
            property.setGroupId(null);
        }
    }

    // 设置分组时取消提醒
    private void cancelRemind(NoteProperty property) {
        // When a group is set on a note with a reminder, both reminder fields are zeroed and the
        // alarm is canceled at once.
        if (!TextUtils.isEmpty(property.getGroupId()) && 0L != property.getRemindTime()) {
            property.setRemindRepeat(0);
            property.setRemindTime(0L);
            mAlarmManager.cancelAlarm(property.getNoteId());
        }
    }

    @Override
    public void shiftDeleteNotes(String userId, final List<String> nids, final INoteServiceCallback callback) {
        if (nids == null || nids.size() == 0) {
            handleCallback(callback, null, 0);
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            removeNotes(userId, nids);
            handleCallback(callback, null, 0);
            return;
        }

        try {
            String token;
            if (mUserBean == null) {
                token = null;
            } else {
                token = mUserBean.getToken();
            }
            ApiResponse shiftDeleteResponse = NoteApi.cleanRecycleBin(token, userId, nids);
            if (shiftDeleteResponse.isSuccess()) {
                removeNotes(userId, nids);
                handleCallback(callback, null, 0);
            } else {
                handleCallback(callback, null, shiftDeleteResponse.code);
            }
        } catch (ResponseFailException e) {
            e.printStackTrace();
            handleCallback(callback, null, -1);
        }
    }

    @Override
    public void shiftDeleteAllNotes(String userId, INoteServiceCallback callback) {
        List<String> idList = new ArrayList<>();
        List<String> localIdList = new ArrayList<>();
        List<Note> notes;
        synchronized (mNoteDbLock) {
            notes = mNoteDao.listUnsynced(userId);
        }
        for (Note note : notes) {
            idList.add(note.getNoteInfo().getId());
            if (note.getNoteInfo().getVersion() == 0) {
                localIdList.add(note.getNoteInfo().getId());
            }
        }
        if (TextUtils.isEmpty(userId)) {
            removeNotes(userId, localIdList);
            handleCallback(callback, true, 0);
            return;
        }

        try {
            String token;
            if (mUserBean == null) {
                token = null;
            } else {
                token = mUserBean.getToken();
            }
            // The server call gets a single-element list holding "-1" in place of note ids.
            List<String> nids = Arrays.asList("-1");
            ApiResponse shiftDeleteResponse = NoteApi.cleanRecycleBin(token, userId, nids);
            if (shiftDeleteResponse.isSuccess()) {
                removeNotes(userId, idList);
                handleCallback(callback, true, 0);
            } else {
                handleCallback(callback, false, shiftDeleteResponse.code);
            }
        } catch (ResponseFailException e) {
            e.printStackTrace();
            handleCallback(callback, false, -1);
        }
    }

    @Override
    public void deleteNotes(String userId, List<String> nids, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            for (String nid : nids) {
                deleteNote(userId, nid);
            }
        }
        for (String nid : nids) {
            mAlarmManager.cancelAlarm(nid);
        }
        if (!TextUtils.isEmpty(userId)) {
            requestSync();
        }
        handleCallback(callback, null, 0);
    }

    @Override
    public void deleteNote(String userId, String nid, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            deleteNote(userId, nid);
        }
        mAlarmManager.cancelAlarm(nid);
        if (!TextUtils.isEmpty(userId)) {
            requestSync();
        }
        handleCallback(callback, null, 0);
    }

    /**
     * Moves one note to the trash and queues how the deletion is sent. For an empty user id, the
     * flags mean "a NoteInfo row exists" and "a property row exists". For a signed-in user they
     * mean a pending content record and a pending property record. Each flag is read before the
     * paired isLocked or existsFolder call. Either flag set gives a Label, which the update-delete
     * uploader sends with those halves. Neither set gives a NoteDeleteBean for the delete
     * uploader. The property row is then marked deleted with a fresh time.
     */
    private void deleteNote(String userId, String nid) {
        mNoteDao.isShared(userId, nid);
        boolean isDirty = false;
        Object dirtyNote;
        if (TextUtils.isEmpty(userId)) {
            dirtyNote = mNoteDao.findTag(userId, nid);
        } else {
            dirtyNote = mNoteDao.findBookmark(userId, nid);
        }
        if (dirtyNote != null) {
            isDirty = true;
        }
        mNoteDao.isLocked(userId, nid);
        boolean isDirtyProperty = false;
        Object dirtyProperty;
        if (TextUtils.isEmpty(userId)) {
            dirtyProperty = mNoteDao.findFolder(userId, nid);
        } else {
            dirtyProperty = mNoteDao.findBookmarkById(userId, nid);
        }
        if (dirtyProperty != null) {
            isDirtyProperty = true;
        }
        mNoteDao.existsFolder(userId, nid);
        if (isDirty || isDirtyProperty) {
            Label label = new Label();
            label.setNoteId(nid);
            label.setUserId(userId);
            label.setContentDirty(isDirty ? 1 : 0);
            label.setPropertyDirty(isDirtyProperty ? 1 : 0);
            mNoteDao.saveLabel(label);
        } else {
            NoteDeleteBean note = new NoteDeleteBean();
            note.setNoteId(nid);
            note.setUserId(userId);
            mNoteDao.saveDocument(note);
        }
        NoteProperty property = mNoteDao.findFolder(userId, nid);
        if (property == null) {
            property = new NoteProperty();
            property.setNoteId(nid);
            property.setUserId(userId);
        }
        property.setDeleted(1);
        property.setUpdateTime(System.currentTimeMillis());
        mNoteDao.saveFolder(property);

    }

    @Override
    public void setThumbnail(String userId, String nid, String thumbnail, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            NoteInfo info = mNoteDao.findTag(userId, nid);
            if (info != null) {
                info.setThumbnail(thumbnail);
                mNoteDao.saveTag(info);
            }
        }
        handleCallback(callback, null, 0);
    }

    @Override
    public void readNotePropertyById(String user, String noteId, INoteServiceCallback callback) {
        NoteProperty noteProperty;
        int code;
        synchronized (mNoteDbLock) {
            // A missing property row gives -1 with no data.
            noteProperty = mNoteDao.findFolder(user, noteId);
            code = noteProperty == null ? -1 : 0;
        }
        handleCallback(callback, noteProperty, code);
    }

    @Override
    public void readRemindNotes(String userId, INoteServiceCallback callback) {
        List<Note> notes;
        synchronized (mNoteDbLock) {
            // Replies with every note that listNotes returns for the user. afterLogout and
            // onSyncOver work on the same list for alarms.
            notes = mNoteDao.listNotes(userId);
        }
        handleCallback(callback, notes, 0);
    }

    @Override
    public void setRemind(String entryToken, String userId, long remindAt, int remindRepeatMode, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            NoteProperty property = mNoteDao.findFolder(entryToken, userId);
            if (property == null) {
                property = new NoteProperty();
                property.setNoteId(userId);
                property.setUserId(entryToken);
            }
            property.setRemindTime(remindAt);
            property.setRemindRepeat(remindRepeatMode);
            cancelGroup(property);
            property.setUpdateTime(System.currentTimeMillis());
            mNoteDao.saveFolder(property);

            Bookmark propertyNote = mNoteDao.findBookmarkById(entryToken, userId);
            if (propertyNote == null) {
                propertyNote = new Bookmark();
                propertyNote.setNoteId(userId);
                propertyNote.setUserId(entryToken);
                propertyNote.setVersion(-1);
            }
            propertyNote.setVersion(propertyNote.getVersion() + 1);
            propertyNote.setLastFailTime(0L);
            propertyNote.setFailCount(0);
            mNoteDao.removeBookmark(propertyNote);
        }
        if (0 == remindAt) {
            mAlarmManager.cancelAlarm(userId);
        } else {
            mAlarmManager.scheduleReminder(userId, remindAt, remindRepeatMode);
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    @Override
    public void starNote(String userId, String nid, int star, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            starNote(userId, nid, star);
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    @Override
    public void starNotes(String userId, List<String> nid, int star, INoteServiceCallback callback) {
        // All notes get the same star value within one hold of the lock, followed by one
        // requestSync.
        synchronized (mNoteDbLock) {
            for (String id : nid) {
                starNote(userId, id, star);
            }
        }
        requestSync();
        handleCallback(callback, null, 0);
    }

    /**
     * Stores the star value with a fresh update time, then bumps the property upload record from a
     * -1 base with zeroed fail counters, as setNoteGroup does.
     */
    private void starNote(String userId, String nid, int star) {
        NoteProperty property = mNoteDao.findFolder(userId, nid);
        if (property == null) {
            property = new NoteProperty();
            property.setNoteId(nid);
            property.setUserId(userId);
        }
        property.setStar(star);
        property.setUpdateTime(System.currentTimeMillis());
        mNoteDao.saveFolder(property);

        Bookmark propertyNote = mNoteDao.findBookmarkById(userId, nid);
        if (propertyNote == null) {
            propertyNote = new Bookmark();
            propertyNote.setNoteId(nid);
            propertyNote.setUserId(userId);
            propertyNote.setVersion(-1);
        }
        propertyNote.setVersion(propertyNote.getVersion() + 1);
        propertyNote.setLastFailTime(0L);
        propertyNote.setFailCount(0);
        mNoteDao.removeBookmark(propertyNote);
    }

    @Override
    public void readNoteStar(String userId, String nid, INoteServiceCallback callback) {
        int count;
        synchronized (mNoteDbLock) {
            // The count from countNotes for this user and note is sent as data.
            count = mNoteDao.countNotes(userId, nid);
        }
        handleCallback(callback, count, 0);
    }

    @Override
    public void setThemeActive(String userId, String nid, int isActive, INoteServiceCallback callback) {
        // A value of 1 stores the theme as JSON under the user's active-theme key, or null when
        // the theme is not found. Any other value passes the theme to removeThumbnail and removes
        // the key. THEME_SWITCHING is broadcast in both cases.
        if (isActive == 0x01) {
            ThemeInfo theme = mThemeDao.findThumbnailByPair(userId, nid);
            PersistentsMgr.getSharedStorage().putString(ServerConfig.ThemeKeys.getActiveKey(userId), theme == null ? null : GsonUtils.toJson2(theme));
        } else {
            mThemeDao.removeThumbnail(userId, nid);
            PersistentsMgr.getSharedStorage().remove(ServerConfig.ThemeKeys.getActiveKey(userId));
        }
        mContext.sendBroadcast(new Intent("cn.norvavio.note.base.broadcast.THEME_SWITCHING"));
        handleCallback(callback, null, 0);
    }

    @Override
    public void readNoteCountByGroupId(String userId, String groupId, INoteServiceCallback callback) {
        int count;
        synchronized (mNoteDbLock) {
            // Sends the count that countLabels gives for the user and group id.
            count = mNoteDao.countLabels(userId, groupId);
        }
        handleCallback(callback, count, 0);
    }

    @Override
    public void readGroupNotes(String userId, String noteGroupId, INoteServiceCallback callback) {
        List<Note> notes;
        synchronized (mNoteDbLock) {
            notes = mNoteDao.listNotesByTag(userId, noteGroupId);
        }
        handleCallback(callback, notes, 0);
    }

    @Override
    public void readDeletedNotes(String userId, int index, int count, INoteServiceCallback callback) {
        List<Note> allInvalidNotes;
        synchronized (mNoteDbLock) {
            allInvalidNotes = mNoteDao.listUnsynced(userId);
        }

        if (TextUtils.isEmpty(userId)) {
            if (index == 0) {
                handleCallback(callback, allInvalidNotes, 0);
            } else {
                handleCallback(callback, null, 0);
            }
            return;
        }

        Iterator<Note> iterator = allInvalidNotes.iterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            // Version 0 marks a note not yet on the server. The server page covers every other
            // note, so those are dropped here to avoid listing them twice.
            if (note.getNoteInfo().getVersion() != 0) {
                iterator.remove();
            }
        }

        String token;
        if (mUserBean == null) {
            token = null;
        } else {
            token = mUserBean.getToken();
        }
        try {
            ApiResponse indexListResponse = NoteApi.getInvalidNotes(token, userId, index, count);
            if (indexListResponse.isSuccess()) {
                List<NoteList.NoteItem> noteList = ((NoteList) indexListResponse.data).getNotes();
                List<String> nids = new ArrayList<String>();
                List<String> serverNids = new ArrayList<>();
                synchronized (mNoteDbLock) {
                    for (NoteList.NoteItem index_item : noteList) {
                        boolean isLastSync = false;
                        serverNids.add(index_item.getNoteId());
                        Note note = mNoteDao.findNote(userId, index_item.getNoteId());
                        // A server item needs a download when the note is missing locally, when
                        // its content version differs, or when its property version differs. A
                        // missing local property counts only if the server's property version is
                        // above 0. Example: local content 3 against server 4 adds the id to nids.
                        if (note == null) {
                            nids.add(index_item.getNoteId());
                            isLastSync = true;
                        } else if (note.getNoteInfo().getVersion() != index_item.getContentVersion()) {
                            nids.add(index_item.getNoteId());
                            isLastSync = true;
                        } else {
                            NoteProperty noteProperty = note.getNoteProperty();
                            if (noteProperty == null) {
                                if (index_item.getPropertyVersion() > 0) {
                                    nids.add(index_item.getNoteId());
                                    isLastSync = true;
                                }
                            } else if (noteProperty.getVersion() != index_item.getPropertyVersion()) {
                                nids.add(index_item.getNoteId());
                                isLastSync = true;
                            }
                        }
                        if (!isLastSync) {
                            continue;
                        }
                        NoteSyncBean setting = mNoteDao.findSetting(userId, index_item.getNoteId());
                        if (setting == null) {
                            setting = new NoteSyncBean();
                        }
                        if (index_item.getContentVersion() != 0) {
                            setting.setContentVersion(index_item.getContentVersion());
                        }
                        if (index_item.getPropertyVersion() != 0) {
                            setting.setPropertyVersion(index_item.getPropertyVersion());
                        }
                        NoteInfo noteInfo = mNoteDao.findTag(userId, index_item.getNoteId());
                        if (noteInfo == null) {
                            noteInfo = new NoteInfo();
                            noteInfo.setId(index_item.getNoteId());
                            noteInfo.setUserId(userId);
                        }
                        NoteProperty property = mNoteDao.findFolder(userId, index_item.getNoteId());
                        if (property == null) {
                            property = new NoteProperty();
                            property.setNoteId(index_item.getNoteId());
                            property.setUserId(userId);
                        }
                        // The queued setting's property is marked deleted before saving, so the
                        // note is stored as trashed once onSyncSuccess copies the local deleted
                        // flag onto the download.
                        if ((index_item.getContentVersion() != 0 && noteInfo.getVersion() != index_item.getContentVersion())
                                || (index_item.getPropertyVersion() != 0 && property.getVersion() != index_item.getPropertyVersion())) {
                            property.setDeleted(1);
                            mNoteDao.saveFolder(property);
                            mNoteDao.existsTag(userId, index_item.getNoteId());
                            mNoteDao.hasFolder(userId, index_item.getNoteId());
                            setting.setNoteInfo(noteInfo);
                            setting.setNoteProperty(property);
                            mNoteDao.saveSetting(setting);
                        }
                    }
                }
                // mSyncServer.sync() runs synchronously on this binder thread, so the rows read
                // below already hold the downloaded notes. Any exception from it gives -1 with no
                // data.
                if (nids.size() > 0) {
                    try {
                        mSyncServer.sync();
                    } catch (Exception e) {
                        handleCallback(callback, null, -1);
                        return;
                    }
                }
                List<Note> notes2;
                synchronized (mNoteDbLock) {
                    notes2 = mNoteDao.listNotesByIds(userId, serverNids);
                    // Only the first page appends the local-only trashed notes, so paging through
                    // the server list shows them once.
                    if (index == 0) {
                        notes2.addAll(allInvalidNotes);
                    }
                }
                handleCallback(callback, notes2, 0);
            } else {
                handleCallback(callback, null, indexListResponse.code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleCallback(callback, null, -1);
        }
    }

    @Override
    public void readAllNotes(String userId, INoteServiceCallback callback) {
        List<Note> notes;
        synchronized (mNoteDbLock) {
            // Replies with listNotesInFolder for the user. The login paths call the same query
            // with null to find notes stored without an account.
            notes = mNoteDao.listNotesInFolder(userId);
        }
        handleCallback(callback, notes, 0);
    }

    @Override
    public void readNotes(String userId, INoteServiceCallback callback) {
        List<Note> notes;
        synchronized (mNoteDbLock) {
            // Replies with what listTrashed returns for the user, with code 0.
            notes = mNoteDao.listTrashed(userId);
        }
        handleCallback(callback, notes, 0);
    }

    @Override
    public void uploadAttachment(String userId, String nid, String filePath, boolean needSync, INoteServiceCallback callback) {
        AttachmentBean uploadAttachment = new AttachmentBean();
        uploadAttachment.setFileName(nid);
        uploadAttachment.setPath(filePath);
        uploadAttachment.setUserId(userId);
        uploadAttachment.setLastFailTime(0L);
        uploadAttachment.setFailCount(0);
        mAttachmentDao.insert(uploadAttachment);
        if (needSync) {
            requestSync();
        }
        handleCallback(callback, null, 0);
    }

    @Override
    public void createOrUpdateNoteCoreByUserId(String user, String coreJson, boolean isSync, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            NoteInfo note = GsonUtils.fromJson2(coreJson, NoteInfo.class);
            note.setVersion(mNoteDao.countFolders(user, note.getId()));
            note.setUpdateTime(System.currentTimeMillis());
            note.setUserId(user);
            mNoteDao.saveTag(note);
            NoteProperty property = mNoteDao.findFolder(user, note.getId());
            if (property == null) {
                property = new NoteProperty();
                property.setNoteId(note.getId());
                property.setUserId(user);
                mNoteDao.saveFolder(property);
            } else if (1 == property.getDeleted()) {
                property.setDeleted(0);
                mNoteDao.saveFolder(property);
            }

            Bookmark bookmark = mNoteDao.findBookmark(user, note.getId());
            if (bookmark == null) {
                bookmark = new Bookmark();
                bookmark.setNoteId(note.getId());
                bookmark.setUserId(user);
                bookmark.setVersion(-1);
            }
            bookmark.setVersion(bookmark.getVersion() + 1);
            bookmark.setLastFailTime(0L);
            bookmark.setFailCount(0);
            mNoteDao.saveBookmark(bookmark);
        }
        // The home-screen list widgets show the changed note.
        mContext.sendBroadcast(new Intent("FAST_REFRESH_APP_WIDGET_STAGE"));

        // With isSync false the change is only recorded, and it goes out at the next requestSync.
        if (isSync) {
            requestSync();
        }
        handleCallback(callback, null, 0);
    }

    @Override
    public void updateAndDeleteNote(String user, String folderId, String noteJson, INoteServiceCallback callback) {
        synchronized (mNoteDbLock) {
            NoteInfo note = GsonUtils.fromJson2(noteJson, NoteInfo.class);
            note.setVersion(mNoteDao.countFolders(user, note.getId()));
            note.setUpdateTime(System.currentTimeMillis());
            note.setUserId(user);
            if (TextUtils.isEmpty(note.getContent())) {
                NoteInfo coreBefore = mNoteDao.findTag(user, folderId);
                if (coreBefore == null) {
                    List<String> nids = Collections.singletonList(folderId);
                    removeNotes(user, nids);
                } else {
                    if (coreBefore.getVersion() != 0) {
                        deleteNote(user, folderId);
                    } else {
                        List<String> nids = Collections.singletonList(folderId);
                        removeNotes(user, nids);
                    }
                }
            } else {
                mNoteDao.saveTag(note);
                deleteNote(user, folderId);
            }

        }
        if (!TextUtils.isEmpty(user)) {
            requestSync();
        }
        handleCallback(callback, null, 0);
    }

    @Override
    public void createOrUpdateGroup(String userId, String groupJson, INoteServiceCallback callback) {
        NoteGroup noteGroup = GsonUtils.fromJson2(groupJson, NoteGroup.class);
        noteGroup.setUserId(userId);
        noteGroup.setUpdateTime(System.currentTimeMillis());
        mGroupDao.save(noteGroup);
        requestSync();
        handleCallback(callback, noteGroup, 0);
    }

    @Override
    public void createOrUpdateTheme(String theme, INoteServiceCallback callback) {
        ThemeInfo themeInfo = GsonUtils.fromJson2(theme, ThemeInfo.class);
        mThemeDao.saveThumbnail(themeInfo);
        handleCallback(callback, null, 0);
    }

    @Override
    public void readNoteByUserIdWithGroupNoExist(String userId, List<String> noteIds, INoteServiceCallback callback) {
        List<Note> note;
        synchronized (mNoteDbLock) {
            // Replies with the notes that listNotesByIdsAndTag returns for these ids.
            note = mNoteDao.listNotesByIdsAndTag(userId, noteIds);
        }
        handleCallback(callback, note, 0);
    }

    /** **********code for network service*************** */

    /**
     * 修改用户昵称和头像：修改昵称和修改头像已做分离，分别上传
     */
    @Override
    public void updateUserNickName(final String token, final String id, final String nick, final String avatarUrl, final INoteServiceCallback callback) {
        // On success the stored user is replaced by a new UserInfo built only from the arguments:
        // the token, id, nickname and avatarUrl. Nothing from the server reply is used.
        NoteServiceApi.setUserNickName(token, nick, new NoteServiceApi.ApiCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean aVoid) {
                UserInfo user = new UserInfo();
                user.setToken(token);
                user.setId(id);
                user.setNickname(nick);
                user.setAvatar(avatarUrl);
                afterModifyUser(user);
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }
        });
    }

    @Override
    public void uploadUserAvatar(final String token, final String id, final String nick, final String headPicture, final INoteServiceCallback callback) {
        // The file is decoded only to read its size. An unreadable image returns -1 before any
        // request.
        final Bitmap bitmap = BitmapFactory.decodeFile(headPicture);
        if (bitmap == null) {
            handleCallback(callback, null, -1);
            return;
        }
        // The whole image, as read from the local file, is sent as the crop rectangle.
        NoteServiceApi.updateUserAvatar(headPicture, token, id, 0, 0, bitmap.getWidth(), bitmap.getHeight(), new NoteServiceApi.ApiCallbackAdapter<String>() {
            @Override
            public void onSuccess(String html) {
                UserInfo user = new UserInfo();
                user.setToken(token);
                user.setId(id);
                user.setNickname(nick);
                // The string returned by the upload becomes the stored avatar.
                user.setAvatar(html);
                afterModifyUser(user);
                handleCallback(callback, null, 0);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }
        });
    }

    @Override
    public void verifyByAuthResult(String authResult, final INoteServiceCallback callback) {
        NoteServiceApi.getExchange(authResult, new NoteServiceApi.ApiCallbackAdapter<Session>() {

            @Override
            public void onSuccess(Session session) {
                afterVerify(session, callback);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }
        });
    }

    @Override
    public void verifyFromThirdParty(
            String thirdPartyType, String openid, String accessToken,
            String nickName, String picUrl, boolean isFemale,
            final INoteServiceCallback callback
    ) {
        NoteServiceApi.loginFromThirdParty(
                thirdPartyType,
                openid,
                accessToken,
                nickName,
                picUrl,
                isFemale,
                new NoteServiceApi.ApiCallbackAdapter<Session>() {

                    @Override
                    public void onSuccess(Session session) {
                        afterVerify(session, callback);
                    }

                    @Override
                    public void onFail(int httpRetCode) {
                        handleCallback(callback, null, httpRetCode);
                    }
                }
        );
    }

    @Override
    public void verifyUser(String userName, String password, final INoteServiceCallback callback) {
        NoteServiceApi.login(userName, password, new NoteServiceApi.ApiCallbackAdapter<Session>() {
            @Override
            public void onSuccess(Session session) {
                afterVerify(session, callback);
            }

            @Override
            public void onFail(int httpRetCode) {
                handleCallback(callback, null, httpRetCode);
            }
        });
    }

    @Override
    public void openNote(String mCurrentOpenNoteId, INoteServiceCallback callback) {
        int code = 0;
        if (TextUtils.equals(mCurrentOpenNoteId, mSyncServer.getUpdatingBodyNoteId())) {
            code = 1002;
        } else {
            this.mCurrentOpenNoteId = mCurrentOpenNoteId;
        }
        handleCallback(callback, null, code);
    }

    /**
     * Hooks the download SyncServer calls back. It reads the queued NoteSyncBean settings, records
     * failures on them, and applies finished downloads to the database.
     */
    private SyncServerCallback mSyncServerCallback = new SyncServerCallback() {

        @Override
        public boolean canSyncNoteBody(String nid) {
            // Returns false only for the note currently open in the client.
            return !TextUtils.equals(mCurrentOpenNoteId, nid);
        }

        @Override
        public List<NoteSyncBean> getNeedSyncNotes() {
            synchronized (mNoteDbLock) {
                String user;
                if (mUserBean == null) {
                    user = null;
                } else {
                    user = mUserBean.getId();
                }
                // Returns the settings queued by syncNotes and readDeletedNotes for the signed-in
                // user, or null when no one is signed in.
                return (user == null) ? null : mNoteDao.listSettings(user);
            }
        }

        @Override
        public void onSyncOver() {
            mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.SYNC_OVER"));
            // The flag is cleared before the work starts, so reminders are reset once per login.
            // This reschedules every note of the user from its stored property.
            if (mNeedResetRemindAfterSync) {
                mNeedResetRemindAfterSync = false;
                synchronized (mNoteDbLock) {
                    if (mUserBean == null) {
                        return;
                    }
                    List<Note> list = mNoteDao.listNotes(mUserBean.getId());
                    for (Note note : list) {
                        NoteInfo info = note.getNoteInfo();
                        NoteProperty property = note.getNoteProperty();
                        mAlarmManager.scheduleReminder(info.getId(), property.getRemindTime(), property.getRemindRepeat());
                    }
                }
            }
        }

        @Override
        public void onSyncIOError(String userId, String nid) {
            updateSyncFailInfo(userId, nid);
        }

        @Override
        public void onSyncCanNotUpdateNoteBodyError(String userId, String nid) {
            updateSyncFailInfo(userId, nid);
        }

        // Each failed download of a note bumps its setting's fail count and fail time. A setting
        // that is no longer stored is ignored.
        private void updateSyncFailInfo(String userId, String nid) {
            synchronized (mNoteDbLock) {
                NoteSyncBean syn = mNoteDao.findSetting(userId, nid);
                if (syn != null) {
                    syn.setLastFailTime(System.currentTimeMillis());
                    syn.setFailCount(syn.getFailCount() + 1);
                    mNoteDao.saveSetting(syn);
                }
            }
        }

        @Override
        public void onSyncStart() {
            mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.SYNC_START"));
        }

        // Applies a finished download only if the stored setting still has the versions that were
        // downloaded. Example: queued 5/3 and downloaded 5/3 is applied, but if syncNotes
        // meanwhile changed the setting to 6/3, this result is dropped and 6 is fetched later. The
        // content is saved only for a nonzero content version.
        @Override
        public void onSyncSuccess(NoteSyncBean syncInfo) {
            synchronized (mNoteDbLock) {
                String user = syncInfo.getNoteInfo().getUserId();
                String note_id = syncInfo.getNoteInfo().getId();
                NoteSyncBean local_NoteSyncBean = mNoteDao.findSetting(user, note_id);
                if (local_NoteSyncBean == null) {
                    return;
                }
                int local_contentVersion = local_NoteSyncBean.getContentVersion();
                int local_propertyVersion = local_NoteSyncBean.getPropertyVersion();
                if (local_contentVersion != syncInfo.getContentVersion() || local_propertyVersion != syncInfo.getPropertyVersion()) {
                    return;
                }

                if (local_contentVersion != 0) {
                    mNoteDao.saveTag(syncInfo.getNoteInfo());
                }
                NoteProperty folder = mNoteDao.findFolder(user, note_id);
                // The downloaded property takes the local deleted flag. A download therefore never
                // undoes a local delete or restore, or the trash marking from readDeletedNotes.
                if (folder != null && syncInfo.getNoteProperty() != null) {
                    syncInfo.getNoteProperty().setDeleted(folder.getDeleted());
                }

                // With a property version of 0 the downloaded property is saved only when no local
                // row exists, so an existing local property is kept.
                if (local_propertyVersion != 0) {
                    mNoteDao.saveFolder(syncInfo.getNoteProperty());
                } else {
                    NoteProperty noteProperty = mNoteDao.findFolder(user, note_id);
                    if (noteProperty == null) {
                        mNoteDao.saveFolder(syncInfo.getNoteProperty());
                    }
                }

                mNoteDao.isShared(user, syncInfo.getNoteInfo().getId());

                // Only a note that is not deleted gets its alarm updated and a SYNC_SUCCESS
                // broadcast.
                if (syncInfo.getNoteProperty().getDeleted() == 0) {
                    if (syncInfo.getNoteProperty().getRemindTime() == 0L) {
                        mAlarmManager.cancelAlarm(syncInfo.getNoteInfo().getId());
                    } else {
                        mAlarmManager.scheduleReminder(note_id, syncInfo.getNoteProperty().getRemindTime(), syncInfo.getNoteProperty().getRemindRepeat());
                    }
                    Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS");
                    intent.putExtra("cn.norvavio.note.noteservice.NOTE_ID", syncInfo.getNoteInfo().getId());
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onSyncFail(int code) {

        }

        @Override
        public UserInfo getOnlineUser() {
            return mUserBean;
        }

        @Override
        public void onSyncServerRecordNotExistError(String userId, Iterator<String> it) {
            // The iterator of ids is passed to removeAll under the lock.
            synchronized (mNoteDbLock) {
                mNoteDao.removeAll(userId, it);
            }
        }
    };

    /**
     * Hooks for the content uploader. It pairs each pending content record with its NoteInfo, and
     * clears or bumps the record by result.
     */
    private UploadServerCallback<UploadServerMap<NoteInfo>> mUploadCoreCallback = new UploadServerCallback<UploadServerMap<NoteInfo>>() {
        @Override
        public List<UploadServerMap<NoteInfo>> getNeedUploadNotes() {
            synchronized (mNoteDbLock) {
                String user = null;
                if (mUserBean == null) {
                    user = null;
                } else {
                    user = mUserBean.getId();
                }
                // For a signed-in user, each pending content record is paired with its NoteInfo
                // row. A record with no NoteInfo gets isLocked and is left out. An empty record
                // list gives null, not an empty list.
                if (!TextUtils.isEmpty(user)) {
                    List<Bookmark> bookmarks = mNoteDao.listBookmarkIds(user);
                    if (bookmarks.isEmpty()) {
                        return null;
                    }
                    List<UploadServerMap<NoteInfo>> list = new ArrayList<>();
                    for (Bookmark bookmark : bookmarks) {
                        String nid = bookmark.getNoteId();
                        NoteInfo info = mNoteDao.findTag(user, nid);
                        if (info == null) {
                            mNoteDao.isLocked(user, nid);
                            continue;
                        }
                        list.add(new UploadServerMap<>(bookmark, info));
                    }
                    return list;
                }
                return null;
            }
        }

        @Override
        public void onUploadSuccess(UploadServerMap<NoteInfo> noteMap) {
            synchronized (mNoteDbLock) {
                int coreVersion = noteMap.noteUploadBean.getVersion();
                NoteInfo info = noteMap.t;
                String nid = info.getId();
                String user = info.getUserId();
                Bookmark biz = mNoteDao.findBookmark(user, nid);
                if (biz == null) {
                    return;
                }
                // Success is applied only when the record's version still equals the version
                // uploaded. A newer local edit has bumped it otherwise, and the record stays
                // pending for the next round.
                if (biz.getVersion() == coreVersion) {
                    mNoteDao.isLocked(user, nid);
                    mNoteDao.saveTag(info);

                    Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.UPLOAD_SUCCESS");
                    intent.putExtra("cn.norvavio.note.noteservice.NOTE_ID", nid);
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onUploadError(UploadServerMap<NoteInfo> noteMap, int code) {
            updateUploadFailInfo(noteMap.t.getUserId(), noteMap.t.getId());
        }

        @Override
        public void onUploadIOError(UploadServerMap<NoteInfo> noteMap) {
            updateUploadFailInfo(noteMap.t.getUserId(), noteMap.t.getId());
        }

        // Upload and IO errors both bump the content record's fail count and time.
        private void updateUploadFailInfo(String userIdBefore, String noteIdBefore) {
            synchronized (mNoteDbLock) {
                Bookmark bookmark = mNoteDao.findBookmark(userIdBefore, noteIdBefore);
                if (bookmark != null) {
                    bookmark.setLastFailTime(System.currentTimeMillis());
                    bookmark.setFailCount(bookmark.getFailCount() + 1);
                    mNoteDao.saveBookmark(bookmark);
                }
            }
        }

        @Override
        public UserInfo getOnlineUser() {
            return mUserBean;
        }
    };

    /**
     * Hooks for the property uploader, which works like the content uploader, using property
     * records and property rows.
     */
    private UploadServerCallback<UploadServerMap<NoteProperty>> mUploadPropertyCallback = new UploadServerCallback<UploadServerMap<NoteProperty>>() {
        @Override
        public List<UploadServerMap<NoteProperty>> getNeedUploadNotes() {
            synchronized (mNoteDbLock) {
                String user = null;
                if (mUserBean == null) {
                    user = null;
                } else {
                    user = mUserBean.getId();
                }

                // Each pending property record is paired with its property row. A record whose row
                // is gone gets existsFolder and is skipped.
                if (!TextUtils.isEmpty(user)) {
                    List<Bookmark> bookmarks = mNoteDao.listBookmarks(user);
                    if (bookmarks.isEmpty()) {
                        return null;
                    }
                    List<UploadServerMap<NoteProperty>> list = new ArrayList<>();
                    for (Bookmark bookmark : bookmarks) {
                        String nid = bookmark.getNoteId();
                        NoteProperty info = mNoteDao.findFolder(user, nid);
                        if (info == null) {
                            mNoteDao.existsFolder(user, nid);
                            continue;
                        }
                        list.add(new UploadServerMap<>(bookmark, info));
                    }
                    return list;
                }
                return null;
            }
        }

        @Override
        public void onUploadSuccess(UploadServerMap<NoteProperty> noteMap) {
            synchronized (mNoteDbLock) {
                int propertyVersion = noteMap.noteUploadBean.getVersion();
                NoteProperty info = noteMap.t;
                String nid = info.getNoteId();
                String user = info.getUserId();
                Bookmark biz = mNoteDao.findBookmarkById(user, nid);
                if (biz == null) {
                    return;
                }
                // As for content, the returned property is saved only when no newer change has
                // bumped the record since the upload began.
                if (biz.getVersion() == propertyVersion) {
                    mNoteDao.existsFolder(user, nid);
                    mNoteDao.saveFolder(info);

                    Intent intent = new Intent("cn.norvavio.note.noteservice.broadcast.UPLOAD_SUCCESS");
                    intent.putExtra("cn.norvavio.note.noteservice.NOTE_ID", nid);
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onUploadError(UploadServerMap<NoteProperty> uploadServerMap, int code) {
            updateUploadFailInfo(uploadServerMap.t.getUserId(), uploadServerMap.t.getNoteId());
        }

        @Override
        public void onUploadIOError(UploadServerMap<NoteProperty> uploadServerMap) {

        }

        // The property record's fail counters are stored through removeBookmark, the same call
        // used to store it elsewhere.
        private void updateUploadFailInfo(String userIdBefore, String noteIdBefore) {
            synchronized (mNoteDbLock) {
                Bookmark bookmark = mNoteDao.findBookmarkById(userIdBefore, noteIdBefore);
                if (bookmark != null) {
                    bookmark.setLastFailTime(System.currentTimeMillis());
                    bookmark.setFailCount(bookmark.getFailCount() + 1);
                    mNoteDao.removeBookmark(bookmark);
                }
            }
        }

        @Override
        public UserInfo getOnlineUser() {
            return mUserBean;
        }

    };

    /**
     * Hooks for the delete uploader, which sends the NoteDeleteBean records that deleteNote writes
     * for notes without pending changes.
     */
    private UploadServerDeleteCallback mUploadDeleteCallback = new UploadServerDeleteCallback() {
        @Override
        public List<NoteDeleteBean> getNeedUploadDeleteNoteIds() {
            synchronized (mNoteDbLock) {
                String userValue = null;
                if (mUserBean == null) {
                    userValue = null;
                } else {
                    userValue = mUserBean.getId();
                }
                // A null user id gives null, so nothing is sent while no one is signed in.
                return userValue != null ? mNoteDao.listDocuments(userValue) : null;
            }
        }

        @Override
        public void onUploadDeleteSuccess(NoteDeleteBean note) {
            synchronized (mNoteDbLock) {
                // After a confirmed delete, existsTag is called for the note's user and id.
                mNoteDao.existsTag(note.getUserId(), note.getNoteId());
            }
        }

        @Override
        public void onUploadDeleteError(NoteDeleteBean note, int code) {
            LogUtil2.error(TAG, "onUploadDeleteError errorCode:" + code);
            updateUploadDeleteFailInfo(note.getUserId(), note.getNoteId());
        }

        // A failed delete bumps the record's fail count and time, if the record is still stored.
        private void updateUploadDeleteFailInfo(String userIdBefore, String noteIdBefore) {
            synchronized (mNoteDbLock) {
                NoteDeleteBean note = mNoteDao.findDocument(userIdBefore, noteIdBefore);
                if (note != null) {
                    note.setLastFailTime(System.currentTimeMillis());
                    note.setFailCount(note.getFailCount() + 1);
                    mNoteDao.saveDocument(note);
                }
            }
        }

        @Override
        public String getToken() {
            return mUserBean == null ? null : mUserBean.getToken();
        }
    };

    /**
     * Hooks for the update-delete uploader, which sends the Labels that deleteNote writes.
     * restoreNotes polls this server's isUploading before restoring.
     */
    private UploadServerUpdateDeleteCallback mUploadUpdateDeleteCallback = new UploadServerUpdateDeleteCallback() {
        @Override
        public List<UploadServerDeleteMap<Note>> getNeedUploadDeleteNoteIds() {
            synchronized (mNoteDbLock) {
                String user = null;
                if (mUserBean == null) {
                    user = null;
                } else {
                    user = mUserBean.getId();
                }
                if (!TextUtils.isEmpty(user)) {
                    List<Label> labels = mNoteDao.listLabels(user);
                    if (labels.isEmpty()) {
                        return null;
                    }
                    List<UploadServerDeleteMap<Note>> list = new ArrayList<>();
                    for (Label label : labels) {
                        NoteInfo info = null;
                        NoteProperty property = null;
                        // Only the halves the Label marks dirty are loaded. The other half stays
                        // null in the Note sent to the uploader.
                        if (label.getContentDirty() == 1) {
                            info = mNoteDao.findTag(user, label.getNoteId());
                        }
                        if (label.getPropertyDirty() == 1) {
                            property = mNoteDao.findFolder(user, label.getNoteId());
                        }
                        Note note = new Note();
                        note.setNoteInfo(info);
                        note.setNoteProperty(property);
                        list.add(new UploadServerDeleteMap<Note>(label, note));
                    }
                    return list;
                }
                return null;
            }
        }

        @Override
        public void onUploadDeleteSuccess(UploadServerDeleteMap<Note> map) {
            synchronized (mNoteDbLock) {
                String userId = map.noteUploadBean.getUserId();
                String nid = map.noteUploadBean.getNoteId();
                Note note = map.t;
                // The halves returned by the upload are saved when present, and hasFolder is then
                // called for the label's user and note.
                if (note != null) {
                    NoteInfo info = note.getNoteInfo();
                    if (info != null) {
                        mNoteDao.saveTag(info);
                    }
                    NoteProperty property = note.getNoteProperty();
                    if (property != null) {
                        mNoteDao.saveFolder(property);
                    }
                }
                mNoteDao.hasFolder(userId, nid);
            }
        }

        @Override
        public void onUploadDeleteError(UploadServerDeleteMap<Note> map, int code) {
            synchronized (mNoteDbLock) {
                String userId = map.noteUploadBean.getUserId();
                String nid = map.noteUploadBean.getNoteId();
                // A failed upload bumps the Label's fail count and time.
                Label label = mNoteDao.findLabel(userId, nid);
                if (label != null) {
                    label.setLastFailTime(System.currentTimeMillis());
                    label.setFailCount(label.getFailCount() + 1);
                    mNoteDao.saveLabel(label);
                }
            }
        }

        @Override
        public UserInfo getOnlineUser() {
            return mUserBean;
        }

    };

    /**
     * Hooks for the group uploader. They run without mNoteDbLock.
     */
    private GroupUploadServerCallback mGroupUploadCallback = new GroupUploadServerCallback() {

        @Override
        public List<NoteGroup> getNeedUploadGroups() {
            String userId = mUserBean == null ? null : mUserBean.getId();
            return userId == null ? null : mGroupDao.listPendingUpload(userId);
        }

        @Override
        public void onDeleteGroupSuccess(NoteGroup group) {
            // The confirmed deleted group has its dirty flag cleared and is passed to
            // mGroupDao.remove.
            group.setDirty(0);
            mGroupDao.remove(group);
        }

        @Override
        public void onUploadGroupSuccess(NoteGroup group) {
            // When markUploaded returns false, another group upload is requested at once.
            if (!mGroupDao.markUploaded(group)) {
                mGroupUploadServer.requestUpload();
            }
        }

        @Override
        public String getToken() {
            return mUserBean == null ? null : mUserBean.getToken();
        }
    };

    /**
     * Gives the commit-file-key server the current token and user id. Its entries are added by the
     * attachment callback's addNeedCommitFileKey.
     */
    private CommitFileKeyServerCallback mCommitFileKeyCallback = new CommitFileKeyServerCallback() {

        @Override
        public String getToken() {
            return mUserBean == null ? null : mUserBean.getToken();
        }

        @Override
        public String getUserId() {
            return mUserBean == null ? null : mUserBean.getId();
        }
    };

    /**
     * Hooks for the attachment uploader, which works through the rows written by uploadAttachment
     * and the login migration.
     */
    private AttachmentUploadServerCallback mUploadAttachmentCallback = new AttachmentUploadServerCallback() {

        @Override
        public String getUserId() {
            return mUserBean == null ? null : mUserBean.getId();
        }

        @Override
        public List<AttachmentBean> getNeedUploadAttachments() {
            String userId = mUserBean == null ? null : mUserBean.getId();
            return userId != null ? mAttachmentDao.findByUserId(userId) : null;
        }

        @Override
        public void onAttachmentUploadSuccess(String path) {
            // A finished upload, and a file that no longer exists, both drop the queued row by
            // path.
            mAttachmentDao.deleteByPath(path);
        }

        @Override
        public void onAttachmentNotExistError(String path) {
            mAttachmentDao.deleteByPath(path);
        }

        @Override
        public void onAttachmentUploadError(String path) {
            updateAttachmentUploadFailInfo(path);
        }

        // A failed upload stores the row again through insert, with a bumped fail count and the
        // current fail time.
        private void updateAttachmentUploadFailInfo(String path) {
            AttachmentBean uploadAttachment = mAttachmentDao.findByPath(path);
            if (uploadAttachment != null) {
                uploadAttachment.setLastFailTime(System.currentTimeMillis());
                uploadAttachment.setFailCount(uploadAttachment.getFailCount() + 1);
                mAttachmentDao.insert(uploadAttachment);
            }
        }

        @Override
        public void addNeedCommitFileKey(String userId, String noteId) {
            // The note is handed to mCommitFileKeyServer, which asks for the token and user id
            // through its own callback.
            mCommitFileKeyServer.add(userId, noteId);
        }

        @Override
        public String getToken() {
            return mUserBean == null ? null : mUserBean.getToken();
        }
    };

    /**
     * The parameter shadows the field, so this. is needed to store the new user after saving it.
     */
    private void afterModifyUser(UserInfo mUserBean) {
        mUserDao.saveUser(mUserBean);
        this.mUserBean = mUserBean;
    }

    private void afterVerify(Session session, INoteServiceCallback callback) {
        String country = getCountry();
        // The verified session's user id, localized with the stored country, is sent as data with
        // code 0.
        handleCallback(callback, LocaleUtils.localizeLanguage(session.getUserId(), country), 0);
    }

    /**
     * Only a failure is acted on. Code -2010 while a user is signed in broadcasts USER_NOT_LOGIN.
     * A successful check leaves the stored token unchanged.
     */
    private void validToken(final String rawToken) {
        NoteServiceApi.validToken(rawToken, new NoteServiceApi.ApiCallbackAdapter<SessionSummary>() {
            @Override
            public void onFail(int httpRetCode) {
                if (mUserBean != null) {
                    if (-2010 == httpRetCode) {
                        mContext.sendBroadcast(new Intent("cn.norvavio.note.noteservice.broadcast.USER_NOT_LOGIN"));
                    }
                }
            }

            @Override
            public void onSuccess(SessionSummary summary) {
            }

        });
    }
}
