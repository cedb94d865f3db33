/*
 * Keeps a per-user list of file keys as a JSON array in shared storage and commits them through
 * NoteApi on a dedicated background thread. add appends a key to the stored list, and
 * requestUpload posts a message to that thread. The handler takes a snapshot of the stored list,
 * commits each key, and after each success removes that key from the stored list. mLock guards
 * every read-modify-write of the stored list, because add runs on the caller's thread while
 * commits run on the worker thread.
 */
package cn.norvavio.note.noteservice.commitfilekey;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import note.storage.NoteApi;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.util.http.ResponseFailException;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CommitFileKeyServerImpl implements CommitFileKeyServer {

    /**
     * Asked on every commit pass, so a token or user change is picked up on the next request.
     */
    private CommitFileKeyServerCallback mCallback;
    private CommitHandler mHandler;
    /**
     * Shared by add and the handler so that their updates to the stored list cannot interleave.
     */
    private Object mLock = new Object();

    public CommitFileKeyServerImpl(CommitFileKeyServerCallback callback) {
        mCallback = callback;

        // A single looper thread, so requested passes run one after another and never overlap.
        HandlerThread handlerThread = new HandlerThread("CommitFileKeys");
        handlerThread.start();

        mHandler = new CommitHandler(handlerThread.getLooper());
    }

    /**
     * The storage key is scoped per user: for user "u1" it is "u1_" followed by the key string of
     * the public NEED_COMMIT_FILE_KEY constant.
     */
    private String getKey(String userId) {
        return userId + "_" + PersistentPublicKeys.NEED_COMMIT_FILE_KEY.getKey();
    }

    @Override
    public void add(String userId, String fileKey) {
        synchronized (mLock) {
            String keys = PersistentsMgr.getSharedStorage().getString(
                    getKey(userId), null);

            List<String> keyList;
            if (TextUtils.isEmpty(keys)) {
                keyList = new ArrayList<>();

            } else {
                // A stored value that parses to null is treated as an empty list rather than as an
                // error.
                keyList = GsonUtils.fromJsonList(keys,
                        new TypeToken<List<String>>() {
                        });

                if (keyList == null) {
                    keyList = new ArrayList<>();
                }
            }

            // Duplicates are skipped without rewriting storage, so each key appears at most once
            // in the list.
            if (keyList.contains(fileKey)) {
                return;
            }

            keyList.add(fileKey);

            PersistentsMgr.getSharedStorage().putString(
                    getKey(userId), GsonUtils.toJson2(keyList));
        }
    }

    @Override
    public void requestUpload() {
        // handleMessage ignores the message contents, so each request triggers one full pass over
        // whatever keys are stored at that moment.
        mHandler.sendEmptyMessage(0);
    }

    private class CommitHandler extends Handler {

        public CommitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // With no token or no user id the pass ends early, and all keys stay stored until a
            // later request.
            String token = mCallback.getToken();
            if (TextUtils.isEmpty(token)) {
                return;
            }

            String userId = mCallback.getUserId();
            if (TextUtils.isEmpty(userId)) {
                return;
            }

            String keys = null;

            // Only the read is locked; the snapshot is then parsed and iterated outside the lock
            // so that add is not blocked during network calls.
            synchronized (mLock) {
                keys = PersistentsMgr.getSharedStorage().getString(
                        getKey(userId), null);
            }

            if (TextUtils.isEmpty(keys)) {
                return;
            }

            List<String> keyList = GsonUtils.fromJsonList(keys,
                    new TypeToken<List<String>>() {
                    });

            if (keyList == null || keyList.isEmpty()) {
                return;
            }

            // Iterates over the snapshot, so keys added during the loop wait for the next pass.
            for (String key : keyList) {

                try {
                    if (NoteApi.commit(token, key).isSuccess()) {
                        synchronized (mLock) {
                            // The list is read again rather than writing back the snapshot, so
                            // keys that add appended since the snapshot are not lost.
                            String noCommitKeys =
                                    PersistentsMgr.getSharedStorage().getString(
                                            getKey(userId), null);

                            if (TextUtils.isEmpty(noCommitKeys)) {
                                // A return here leaves handleMessage entirely and ends the pass,
                                // not just this iteration.
                                return;
                            }

                            List<String> noCommitKeyList = GsonUtils.fromJsonList(noCommitKeys,
                                    new TypeToken<List<String>>() {
                                    });

                            if (noCommitKeyList == null || noCommitKeyList.isEmpty()) {
                                return;
                            }

                            noCommitKeyList.remove(key);

                            // When the last key is removed, the storage entry is deleted rather
                            // than left holding an empty array.
                            if (noCommitKeyList.isEmpty()) {
                                PersistentsMgr.getSharedStorage().remove(getKey(userId));
                                return;
                            } else {
                                PersistentsMgr.getSharedStorage().putString(
                                        getKey(userId), GsonUtils.toJson2(noCommitKeyList));
                            }
                        }
                    }
                } catch (ResponseFailException e) {
                    // A failed commit leaves its key stored, and the loop goes on to the next key;
                    // a response that is not a success also leaves the key in place.
                    e.printStackTrace();
                }
            }
        }
    }

}
