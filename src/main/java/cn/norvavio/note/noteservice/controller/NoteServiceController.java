/*
 * Keeps one shared controller that binds to NoteService and forwards note, group, theme,
 * attachment and account requests to it through the INoteService binder interface. Most public
 * methods pack their arguments and a Task into an MRunnable and hand it to a five-thread pool. On
 * the worker thread the controller first binds if it holds no binder, blocking on a CountDownLatch
 * until the ServiceConnection callback stores the proxy; the Task then casts the arguments back by
 * position and makes the remote call, and results come back through the caller's
 * INoteServiceCallback. Three synchronous queries call the binder directly on the caller's thread
 * when bound; otherwise they start a background bind and answer from values kept in shared
 * storage. The binder reference and the latch are state shared by the pool threads, the connection
 * callbacks and those queries.
 */
package cn.norvavio.note.noteservice.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.util.FileUtil;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.aidl.INoteService;
import cn.norvavio.note.noteservice.aidl.INoteServiceCallback;
import cn.norvavio.note.noteservice.core.NoteService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Created only through getInstance, since the constructor is private. Callers never see the
 * binder: they pass arguments plus an INoteServiceCallback and get nothing back, except from the
 * three synchronous queries, which return a parsed model or a boolean.
 */
class NoteServiceController {
    private static final String TAG = NoteServiceController.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process; once set, it is read
     * without taking the lock.
     */
    private static NoteServiceController mInstance = null;

    /**
     * Taken from AppBase.getInstance() in the constructor and used both to build the service
     * Intent and to bind it.
     */
    private Context mContext;
    /**
     * Binder proxy for the remote service; null means not bound. It is written by the connection
     * callbacks and read by worker threads and by the synchronous queries, and isBinding only
     * tests it for null.
     */
    private INoteService mNoteService;
    /**
     * One connection object is reused for every bind, and its two callbacks are the only places
     * that set or clear mNoteService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil2.error(TAG, "------onServiceConnected------");
            // asInterface wraps the raw IBinder in the INoteService proxy, or returns the local
            // object when the service lives in the same process, so Task code can call its methods
            // directly.
            mNoteService = INoteService.Stub.asInterface(service);

            // Releases the worker blocked in bindService. Clearing the field afterwards means a
            // rebind after a disconnect creates a fresh latch instead of reusing a spent one,
            // whose await would return at once while the binder is still null.
            if (mCountDownLatch != null) {
                mCountDownLatch.countDown();
                mCountDownLatch = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil2.error(TAG, "------onServiceDisconnected------");
            // Clearing the proxy makes isBinding false, so the next execute rebinds before running
            // its Task, and the synchronous queries answer from storage while they trigger a
            // background bind.
            mNoteService = null;
        }
    };
    /**
     * One-shot gate with a count of 1, created by bindService and counted down by
     * onServiceConnected; it is null when no bind is waiting.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Five core and five maximum threads with an unbounded LinkedBlockingQueue, so the pool never
     * grows past five and a sixth concurrent request waits in the queue. Jobs can run side by side
     * and finish in any order, so a deleteNote followed by readNotes may reach the service in
     * either order.
     */
    private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Private, so getInstance is the only way to create the controller.
     */
    private NoteServiceController() {
        mContext = AppBase.getInstance();
        // With core timeout on, all five threads exit after 60 idle seconds, so an idle controller
        // holds no threads; the next job creates them again.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Blocks the calling thread until onServiceConnected counts the latch down. The whole method
     * holds the instance lock, so when several workers find no binder at once, one performs the
     * bind and the others wait on the lock, then return at the null check. onServiceConnected does
     * not take this lock, so it can release the latch while the lock is held. Must not run on the
     * main thread, because Android delivers ServiceConnection callbacks there and the latch could
     * never be released.
     */
    private synchronized void bindService() {
        LogUtil2.error(TAG, "bindService---------");
        // Already bound, so there is nothing to wait for; this is also how waiting workers leave
        // once the first bind finishes.
        if (mNoteService != null) {
            LogUtil2.error(TAG, "bindService---------note service is not null");
            return;
        }
        // Reuses a pending latch if one exists, so a single connection callback releases it.
        if (mCountDownLatch == null) {
            mCountDownLatch = new CountDownLatch(1);
        }

        LogUtil2.error(TAG, "bindService==========");
        Intent intent = new Intent(mContext, NoteService.class);
        // BIND_AUTO_CREATE starts NoteService if it is not running. The call returns before the
        // connection exists, which is why the latch wait follows.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        LogUtil2.error(TAG, "bindService end ==========");

        try {
            // Waits with no timeout and returns when onServiceConnected counts down, or throws if
            // this thread is interrupted.
            mCountDownLatch.await();
            LogUtil2.error(TAG, "bindService await end");
        } catch (Throwable e) {
            LogUtil2.error(TAG, "bindService error " + e.getMessage());
            LogUtil2.error(TAG, "bindService error and mCountDownLatch is null = " + (mCountDownLatch == null));
            e.printStackTrace();
        }
    }

    /**
     * Used by the synchronous queries so the caller's thread never blocks: the bind and its latch
     * wait happen on a pool thread, and the current query is answered from storage instead.
     */
    private void bindServiceAsync() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                bindService();
            }
        });
    }

    // The last argument is the Task to run; it receives all arguments once the service is bound.
    private void execute(final Object... params) {
        // The varargs array becomes the MRunnable's params, so argument references are captured
        // now and read when a worker picks the job up. For closeNote("e", cb) the array is ["e",
        // cb, task], of length 3: the task comes from index 2 and reads only indexes 0 and 1.
        mThreadPool.execute(new MRunnable(params) {
            @Override
            public void run(Object... params) {
                // Binds on this worker thread if needed and blocks it until connected; other jobs
                // that also need the bind wait on the bindService lock.
                if (!isBinding()) {
                    bindService();
                }

                // Always taken from the last slot, so every caller must pass its Task last, or
                // this cast throws ClassCastException.
                Task task = (Task) params[params.length - 1];
                task.run(params);
            }
        });
    }

    /**
     * Creates the singleton lazily with double-checked locking on the class object. The
     * constructor does not bind, so the first bind happens with the first request.
     */
    public static NoteServiceController getInstance() {
        if (mInstance == null) {
            synchronized (NoteServiceController.class) {
                if (mInstance == null) {
                    mInstance = new NoteServiceController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Only a null test on mNoteService. A proxy to a service process that has died stays non-null
     * until onServiceDisconnected clears it, and calls on it throw RemoteException in the
     * meantime.
     */
    private boolean isBinding() {
        return mNoteService != null;
    }

    /**
     * Arguments are stored as [serverId, noteBean, callback, task]. The NoteInfo is converted by
     * GsonUtils.toJson2 only when the worker runs, so changes the caller makes to it before then
     * are included.
     */
    public void applyNoteCoreConflict(String serverId, NoteInfo noteBean, INoteServiceCallback callback) {
        execute(serverId, noteBean, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.applyNoteCoreConflict((String) params[0], GsonUtils.toJson2(params[1]),
                            (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes no arguments, so params holds only the Task, and the remote call ignores it.
     */
    public void checkAndClearOldNetworkLogs() {
        execute(new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.checkAndClearOldNetworkLogs();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The three strings go through unchanged at indexes 0 to 2, with the callback at 3.
     */
    public void checkNoteCoreConflict(String userId, String serverId, String content, INoteServiceCallback callback) {
        execute(userId, serverId, content, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.checkNoteCoreConflict((String) params[0], (String) params[1], (String) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The event string and callback are forwarded as they are. The RemoteException handler only
     * prints the trace, so on failure this class reports nothing to the callback.
     */
    public void closeNote(String event, INoteServiceCallback callback) {
        execute(event, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.closeNote((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The whole list is converted into one string and sent as a single createNoteBatch call, not
     * one call per note.
     */
    public void createNote(List<Note> noteBeanList, INoteServiceCallback callback) {
        execute(noteBeanList, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.createNoteBatch(GsonUtils.toJson2(params[0]), (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The NoteGroup is converted on the worker with GsonUtils.toJson2; userId and the callback
     * pass through unchanged.
     */
    public void createOrUpdateGroup(String userId, NoteGroup bean, INoteServiceCallback callback) {
        execute(userId, bean, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.createOrUpdateGroup((String) params[0], GsonUtils.toJson2(params[1]),
                            (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isLocalNote is autoboxed into the Object array and unboxed by the (Boolean) cast. The call
     * goes to createOrUpdateNoteCoreByUserId with the converted note.
     */
    public void createOrUpdateNote(String serverId, NoteInfo noteBean, boolean isLocalNote, INoteServiceCallback callback) {
        execute(serverId, noteBean, isLocalNote, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.createOrUpdateNoteCoreByUserId((String) params[0],
                            GsonUtils.toJson2(params[1]), (Boolean) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the ThemeInfo, converted to a string, and the callback are sent; no user id goes with
     * them.
     */
    public void createOrUpdateTheme(ThemeInfo info, INoteServiceCallback callback) {
        execute(info, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.createOrUpdateTheme(GsonUtils.toJson2(params[0]),
                            (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The group is named by userId and hash, both passed unchanged, with the callback at index 2.
     */
    public void deleteGroup(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.deleteGroup((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single-id overload that forwards to the remote deleteNote; the List overload below calls
     * deleteNotes.
     */
    public void deleteNote(String userId, String noteId, INoteServiceCallback callback) {
        execute(userId, noteId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.deleteNote((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * List overload: the List<String> cast is unchecked because of erasure, and the list crosses
     * to deleteNotes as a List rather than as a converted string.
     */
    public void deleteNote(String userId, List<String> noteIds, INoteServiceCallback callback) {
        execute(userId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.deleteNotes((String) params[0], (List<String>) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Four strings sit at indexes 0 to 3 and the callback at 4, so the Task is at index 5.
     */
    public void downloadTheme(String userId, String hash, String name, String url, INoteServiceCallback callback) {
        execute(userId, hash, name, url, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.downloadTheme((String) params[0], (String) params[1],
                            (String) params[2], (String) params[3], (INoteServiceCallback) params[4]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronous and never waits for a bind. When bound, a successful remote call decides the
     * answer, even an empty one, which yields null without looking at storage. Only a
     * RemoteException or the unbound state leads to the stored copy under
     * ServerConfig.ThemeKeys.getActiveKey(userId).
     */
    public ThemeInfo getActiveTheme(String userId) {
        ThemeInfo info = null;

        if (isBinding()) {
            try {
                String json = mNoteService.getActiveTheme(userId);
                if (!FileUtil.isNullOrEmpty(json)) {
                    info = GsonUtils.fromJson2(json, ThemeInfo.class);
                }
                // Returning here skips the storage lookup: if the service answers with an empty
                // string, info stays null and null is returned.
                return info;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Starts binding in the background so a later call can use the service, then falls
            // through to storage for this call.
            bindServiceAsync();
        }
        // Fall back to the locally persisted theme
        String json = PersistentsMgr.getSharedStorage().getString(ServerConfig.ThemeKeys.getActiveKey(userId), null);
        // A missing or empty stored value leaves info null.
        if (!FileUtil.isNullOrEmpty(json)) {
            info = GsonUtils.fromJson2(json, ThemeInfo.class);
        }

        return info;
    }

    /**
     * Follows the same decision order as getActiveTheme, but the fallback is the session stored
     * under PersistentPublicKeys.USER_SESSION, parsed as a UserInfo.
     */
    public UserInfo getOnlineUser() {
        UserInfo user = null;

        if (isBinding()) {
            try {
                String json = mNoteService.getOnlineUser();
                if (!FileUtil.isNullOrEmpty(json)) {
                    user = GsonUtils.fromJson2(json, UserInfo.class);
                }
                // An empty remote answer returns null here rather than the stored session.
                return user;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Starts a background bind, while this call still answers from storage.
            bindServiceAsync();
        }
        // Fall back to the locally persisted session
        String json = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.USER_SESSION, null);
        // The stored session is read with getStringValue, where getActiveTheme uses getString.
        if (!FileUtil.isNullOrEmpty(json)) {
            user = GsonUtils.fromJson2(json, UserInfo.class);
        }

        return user;
    }

    /**
     * Returns the remote answer when bound and the call succeeds. After a RemoteException, or
     * while unbound (which also starts a background bind), the user counts as signed in whenever a
     * non-empty USER_SESSION string is stored; its content is not parsed here.
     */
    public boolean isSignIn() {
        if (isBinding()) {
            try {
                return mNoteService.isSignIn();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            bindServiceAsync();
        }
        String userSession = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.USER_SESSION, null);
        return !FileUtil.isNullOrEmpty(userSession);
    }

    /**
     * Account, password and token go to the service as given, in that order, with the callback at
     * index 3.
     */
    public void login(String account, String pwd, String token, INoteServiceCallback callback) {
        execute(account, pwd, token, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.login((String) params[0], (String) params[1], (String) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Two strings and the callback, so the Task sits at index 3.
     */
    public void loginByAuthResult(String account, String auth, INoteServiceCallback callback) {
        execute(account, auth, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.loginByAuthResult((String) params[0], (String) params[1],
                            (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Eight arguments are packed, so the Task lands at index 8. autoCreateAccount is boxed at
     * index 5, between avator and licence, and read back with a (Boolean) cast. Reordering the
     * execute arguments without changing the casts would throw ClassCastException on the worker.
     */
    public void loginFromThirdParty(String account, String accessToken, String openId,
                                    String nick, String avator, boolean autoCreateAccount,
                                    String licence, INoteServiceCallback callback) {
        execute(account, accessToken, openId, nick, avator, autoCreateAccount, licence, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.loginFromThirdParty((String) params[0], (String) params[1],
                            (String) params[2], (String) params[3], (String) params[4],
                            (Boolean) params[5], (String) params[6], (INoteServiceCallback) params[7]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The account and ticket strings are forwarded to loginFromTwice unchanged.
     */
    public void loginFromTwice(String account, String ticket, INoteServiceCallback callback) {
        execute(account, ticket, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.loginFromTwice((String) params[0], (String) params[1],
                            (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * clearNote is boxed at index 2 and unboxed for the remote logout. This class keeps no sign-in
     * state of its own, so isSignIn afterwards depends only on the service or the stored session.
     */
    public void logout(String account, String token, boolean clearNote, INoteServiceCallback callback) {
        execute(account, token, clearNote, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.logout((String) params[0], (String) params[1],
                            (Boolean) params[2], (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes only a note id, with no user id, and forwards it to openNote.
     */
    public void openNote(String noteId, INoteServiceCallback callback) {
        execute(noteId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.openNote((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * userId and the callback sit at indexes 0 and 1; this forwards to readAllNotes, a different
     * remote method from readNotes further down.
     */
    public void readAllNotes(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readAllNotes((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback-only request: params is [callback, task], so the callback is at index 0.
     */
    public void readDefaultThemePreviews(INoteServiceCallback callback) {
        execute(callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readDefaultThemePreviews((INoteServiceCallback) params[0]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * skip and limit are ints boxed to Integer in the array and unboxed by the casts. No range
     * check happens here, so any value reaches the service unchanged.
     */
    public void readDeletedNotes(String userId, int skip, int limit, INoteServiceCallback callback) {
        execute(userId, skip, limit, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readDeletedNotes((String) params[0], (Integer) params[1],
                            (Integer) params[2], (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads one group by userId and hash, with the callback at index 2.
     */
    public void readGroupById(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readGroupById((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same argument layout as readGroupById; only the remote method differs.
     */
    public void readGroupNotes(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readGroupNotes((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only userId and the callback, so the Task is at index 2.
     */
    public void readGroups(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readGroups((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The cast to List<String> is unchecked because of erasure, so the worker checks only that the
     * object is a List.
     */
    public void readIsExistNoteByUserIdWithGroupNoExist(String userId, List<String> noteIds, INoteServiceCallback callback) {
        execute(userId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readIsExistNoteByUserIdWithGroupNoExist((String) params[0], (List<String>) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks about a theme by userId and hash; the answer comes only through the callback.
     */
    public void readIsExistTheme(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readIsExistTheme((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only userId and the callback, forwarded to readLocalThemes.
     */
    public void readLocalThemes(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readLocalThemes((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads a note by userId and noteId, with the callback at index 2.
     */
    public void readNoteById(String userId, String noteId, INoteServiceCallback callback) {
        execute(userId, noteId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNoteById((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the id list the same way as readIsExistNoteByUserIdWithGroupNoExist, but forwards it
     * to readNoteByUserIdWithGroupNoExist.
     */
    public void readNoteByUserIdWithGroupNoExist(String userId, List<String> noteIds, INoteServiceCallback callback) {
        execute(userId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNoteByUserIdWithGroupNoExist((String) params[0], (List<String>) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends userId and the group hash, with the callback at index 2.
     */
    public void readNoteCountByGroupId(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNoteCountByGroupId((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards userId and noteId to readNotePropertyById, in the same layout as readNoteById.
     */
    public void readNotePropertyById(String userId, String noteId, INoteServiceCallback callback) {
        execute(userId, noteId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNotePropertyById((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The strings userId and hash are passed to readNoteStar.
     */
    public void readNoteStar(String userId, String hash, INoteServiceCallback callback) {
        execute(userId, hash, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNoteStar((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards userId to readNotes, separate from readAllNotes above.
     */
    public void readNotes(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readNotes((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback-only, like readDefaultThemePreviews, so the callback is params[0].
     */
    public void readOnlineThemes(INoteServiceCallback callback) {
        execute(callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readOnlineThemes((INoteServiceCallback) params[0]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * userId and the callback are forwarded to readRemindNotes.
     */
    public void readRemindNotes(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.readRemindNotes((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Restores the listed ids through restoreNotes; the list crosses the binder as a List, not as
     * a converted string.
     */
    public void restoreNotes(String userId, List<String> noteIds, INoteServiceCallback callback) {
        execute(userId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.restoreNotes((String) params[0], (List<String>) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * String overload: noteIds is a single string, sent to the remote setNoteGroup in the order
     * userId, groupId, noteIds.
     */
    public void setNoteGroup(String userId, String groupId, String noteIds, INoteServiceCallback callback) {
        execute(userId, groupId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.setNoteGroup((String) params[0], (String) params[1], (String) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * List overload whose argument order differs from the String overload: the list comes before
     * groupId, and the remote setNotesGroup receives that same order.
     */
    public void setNoteGroup(String userId, List<String> noteId, String groupId, INoteServiceCallback callback) {
        execute(userId, noteId, groupId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.setNotesGroup((String) params[0], (List<String>) params[1], (String) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * remindTime is boxed as Long and remindType as Integer because of their declared types. The
     * casts at indexes 2 and 3 depend on those types, so changing a parameter's type means
     * changing its cast too.
     */
    public void setRemind(String userId, String noteId, long remindTime, int remindType, INoteServiceCallback callback) {
        execute(userId, noteId, remindTime, remindType, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.setRemind((String) params[0], (String) params[1],
                            (Long) params[2], (Integer) params[3], (INoteServiceCallback) params[4]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * active is an int boxed to Integer at index 2 and unboxed for setThemeActive.
     */
    public void setThemeActive(String userId, String hash, int active, INoteServiceCallback callback) {
        execute(userId, hash, active, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.setThemeActive((String) params[0], (String) params[1],
                            (Integer) params[2], (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The third string, named remindTime here, is forwarded as the third argument of the remote
     * setThumbnail.
     */
    public void setThumbnail(String userId, String noteId, String remindTime, INoteServiceCallback callback) {
        execute(userId, noteId, remindTime, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.setThumbnail((String) params[0], (String) params[1],
                            (String) params[2], (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards userId to shiftDeleteAllNotes; no list of ids is involved.
     */
    public void shiftDeleteAllNotes(String userId, INoteServiceCallback callback) {
        execute(userId, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.shiftDeleteAllNotes((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * List counterpart that forwards the given ids to shiftDeleteNotes.
     */
    public void shiftDeleteNotes(String userId, List<String> noteIds, INoteServiceCallback callback) {
        execute(userId, noteIds, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.shiftDeleteNotes((String) params[0], (List<String>) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single-note overload: star is boxed to Integer and sent with the note id to starNote.
     */
    public void starNote(String userId, String noteId, int star, INoteServiceCallback callback) {
        execute(userId, noteId, star, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.starNote((String) params[0], (String) params[1], (Integer) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * List overload that calls starNotes, passing one star value alongside the whole list.
     */
    public void starNote(String userId, List<String> noteIds, int star, INoteServiceCallback callback) {
        execute(userId, noteIds, star, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.starNotes((String) params[0], (List<String>) params[1], (Integer) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Four strings (noteId, downloadUrl, attchId, path) sit at indexes 0 to 3 and the callback at
     * 4.
     */
    public void syncAttachment(String noteId, String downloadUrl, String attchId, String path, INoteServiceCallback callback) {
        execute(noteId, downloadUrl, attchId, path, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.syncAttachment((String) params[0], (String) params[1],
                            (String) params[2], (String) params[3], (INoteServiceCallback) params[4]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isAutoSync is boxed at index 2; serverId and tagOrAutoNameOrServerId pass through as
     * strings.
     */
    public void syncGroups(String serverId, String tagOrAutoNameOrServerId, boolean isAutoSync, INoteServiceCallback callback) {
        execute(serverId, tagOrAutoNameOrServerId, isAutoSync, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.syncGroups((String) params[0], (String) params[1], (Boolean) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same layout as syncGroups but forwards to syncNotes.
     */
    public void syncNotes(String serverId, String tagOrAutoNameOrServerId, boolean isAutoSync, INoteServiceCallback callback) {
        execute(serverId, tagOrAutoNameOrServerId, isAutoSync, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.syncNotes((String) params[0], (String) params[1], (Boolean) params[2],
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * userId and token go first, and the NoteInfo at index 2 is converted with GsonUtils.toJson2
     * on the worker.
     */
    public void updateAndDeleteNote(String userId, String token, NoteInfo noteBean, INoteServiceCallback callback) {
        execute(userId, token, noteBean, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.updateAndDeleteNote((String) params[0],
                            (String) params[1], GsonUtils.toJson2(params[2]),
                            (INoteServiceCallback) params[3]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends four fields of the UserInfo instead of the object. They are read only when the worker
     * runs, so the values sent are those at run time, not at call time.
     */
    public void updateUserNickName(UserInfo userInfo, INoteServiceCallback callback) {
        execute(userInfo, callback, new Task() {
            @Override
            public void run(Object... params) {
                // A null userInfo throws NullPointerException at the getter calls. That is not a
                // RemoteException, so the catch below does not handle it, and the exception ends
                // this pool job.
                UserInfo user = (UserInfo) params[0];
                try {
                    mNoteService.updateUserNickName(user.getToken(), user.getId(), user.getNick(), user.getAvatar(), (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isUploadToLiveServer is boxed at index 3, and pictruePath goes as the third string.
     */
    public void uploadAttachment(String serverId, String noteServerId, String pictruePath, boolean isUploadToLiveServer, INoteServiceCallback callback) {
        execute(serverId, noteServerId, pictruePath, isUploadToLiveServer, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.uploadAttachment((String) params[0], (String) params[1],
                            (String) params[2], (Boolean) params[3], (INoteServiceCallback) params[4]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends token, id and nick from the UserInfo, together with avatarPath in place of the
     * object's own avatar field.
     */
    public void uploadUserAvatar(UserInfo user, String avatarPath, INoteServiceCallback callback) {
        execute(user, avatarPath, callback, new Task() {
            @Override
            public void run(Object... params) {
                // This local shadows the outer parameter of the same name but holds the same
                // object, read back from params[0].
                UserInfo user = (UserInfo) params[0];
                try {
                    mNoteService.uploadUserAvatar(user.getToken(), user.getId(), user.getNick(),
                            (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A single auth string and the callback, forwarded to verifyByAuthResult.
     */
    public void verifyByAuthResult(String auth, INoteServiceCallback callback) {
        execute(auth, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.verifyByAuthResult((String) params[0], (INoteServiceCallback) params[1]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Seven arguments: five strings, autoCreateAccount boxed at index 5 and the callback at 6, so
     * the Task is at index 7.
     */
    public void verifyFromThirdParty(String userId, String accessToken, String openId, String nickName,
                                     String iconUrl, boolean autoCreateAccount, INoteServiceCallback callback) {
        execute(userId, accessToken, openId, nickName, iconUrl, autoCreateAccount, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.verifyFromThirdParty((String) params[0], (String) params[1],
                            (String) params[2], (String) params[3], (String) params[4],
                            (Boolean) params[5], (INoteServiceCallback) params[6]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The serverId and token strings are forwarded to verifyUser.
     */
    public void verifyUser(String serverId, String token, INoteServiceCallback callback) {
        execute(serverId, token, callback, new Task() {
            @Override
            public void run(Object... params) {
                try {
                    mNoteService.verifyUser((String) params[0], (String) params[1], (INoteServiceCallback) params[2]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inner class that carries the argument array from execute to the worker thread.
     */
    private abstract class MRunnable implements Runnable {
        /**
         * Held by reference, so the objects inside are read when the job runs, not when it is
         * queued.
         */
        Object[] params;

        public MRunnable(Object... params) {
            this.params = params;
        }

        /**
         * Final, so subclasses supply only run(Object...); this no-argument form is what the
         * executor calls, and it just passes the stored array on.
         */
        @Override
        public final void run() {
            run(params);
        }

        /**
         * Implemented by the anonymous class in execute, which binds if needed and then hands the
         * array to the Task.
         */
        public abstract void run(Object... params);
    }

    /**
     * Each public method that goes through execute supplies one anonymous implementation. run
     * receives the full params array, including the Task itself in the last slot.
     */
    private interface Task {
        void run(Object... params);
    }
}
