/*
 * Runs blocking account, note and skin SDK calls and file downloads on a shared background pool,
 * reporting each outcome through an ApiCallback. Each asynchronous public method packs its
 * arguments, its callback and an anonymous Task into one Object array through execute. ExecuteRun
 * unpacks that array on a pool thread, and the Task makes the SDK call there. The result is then
 * turned into onSuccess or onFail by onResponse, or into onFail(1001) by onNetworkError, so
 * callbacks fire on the worker thread, not the caller's. initializeEnv and
 * syncCheckAndClearOldNetworkLogs are the exceptions and run synchronously on the calling thread.
 */
package cn.norvavio.note.noteservice;

import android.text.TextUtils;

import app.config.SdkConfig;
import app.account.api.AccountApi;
import app.sdk.api.account.ApiResponse;
import note.storage.NoteFiles;
import app.note.api.NoteApi;
import app.note.api.model.ContentVersion;
import app.note.api.model.NoteBodyList;
import app.note.api.model.NoteGroupList;
import app.note.api.model.NoteList;
import app.skin.api.ProgressListener;
import app.skin.api.SkinApi;
import cn.norvavio.note.base.util.GsonUtils;
import app.util.Md5Util;
import cn.norvavio.sdk.account.session.Session;
import cn.norvavio.sdk.account.session.SessionSummary;
import cn.norvavio.sdk.account.session.UserInfo;
import cn.norvavio.sdk.skin.model.ResourceInfoList;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.json.JSONException;
import cn.norvavio.yunkit.exception.YunException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NoteServiceApi {
    /**
     * Core and maximum size are both 5 and the LinkedBlockingQueue is unbounded, so the pool never
     * grows past five threads. With five tasks already running, a sixth waits in the queue instead
     * of being rejected.
     */
    private static final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(5, 5,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        // Lets even the core threads exit after 60 idle seconds, so the pool holds no threads
        // while nothing is requested.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Downloads a note attachment to destFilePath through a uniquely named temp file, so a partial
     * download never sits at the final path. Success gives onSuccess(null), and any Throwable
     * gives onFail(-1).
     */
    public static void downloadFile(final String userId, final String token, final String noteId, final String destFilePath, final ApiCallback<Void> callback) {
        execute(userId, token, noteId, destFilePath, callback, new Task<Void>() {
            @Override
            public void run(ApiCallback<Void> callback, Object... params) {
                // The array is [userId, token, noteId, destFilePath, callback, task], so index 3
                // is the destination path and indices 0 to 2 are passed to NoteFiles.download.
                String destFilePath = (String) params[3];
                // Appends a timestamp so concurrent or repeated downloads to one destination get
                // distinct temp files, for example "/x/a.jpg" becomes "/x/a.jpg.temp12345".
                String mediaDownloadTempFilePath = destFilePath.concat(".temp" + System.currentTimeMillis());
                File mediaDownloadTempFile = new File(mediaDownloadTempFilePath);
                // Creates any missing parent directories, because the download writes into the
                // temp file's directory.
                if (!mediaDownloadTempFile.getParentFile().exists())
                    mediaDownloadTempFile.getParentFile().mkdirs();

                try {
                    NoteFiles.download(((String) params[0]), ((String) params[1]),
                            ((String) params[2]), mediaDownloadTempFile);
                    // The file is moved into place before onSuccess, so a caller reading
                    // destFilePath in onSuccess sees the finished file.
                    mediaDownloadTempFile.renameTo(new File(destFilePath));
                    callback.onSuccess(null);
                } catch (Throwable e1) {
                    // The finally block removes the temp file even if onFail itself throws, and
                    // the return skips the trailing delete below.
                    try {
                        e1.printStackTrace();
                        callback.onFail(-1);
                    } finally {
                        mediaDownloadTempFile.delete();
                    }
                    return;
                }
                // After a rename, nothing exists at the temp path any more, so this delete only
                // has an effect if the file is still there.
                mediaDownloadTempFile.delete();
            }
        });
    }

    /**
     * Downloads a skin resource through a temp file and keeps it only if its MD5 equals the
     * expected md5. SkinApi progress is forwarded to callback.onProgress. A mismatch or any
     * Throwable gives onFail(-1).
     */
    public static void downloadSkinResources(final String theme, final String categoryId, final String destPath, final String md5, final ApiCallback<Void> callback) {
        execute(theme, categoryId, destPath, md5, callback, new Task<Void>() {
            @Override
            public void run(ApiCallback<Void> callback, Object... params) {
                // The array is [theme, categoryId, destPath, md5, callback, task], so index 2 is
                // the destination and index 3 is the expected hash. theme and categoryId are read
                // from the enclosing parameters instead.
                String destFilePath = (String) params[2];
                String mediaDownloadTempFilePath = destFilePath.concat(".temp" + System.currentTimeMillis());
                File mediaDownloadTempFile = new File(mediaDownloadTempFilePath);
                if (!mediaDownloadTempFile.getParentFile().exists())
                    mediaDownloadTempFile.getParentFile().mkdirs();

                try {
                    // Progress is reported from inside this blocking call, on the same pool
                    // thread, before the hash check runs.
                    SkinApi.downloadObject(theme, categoryId,
                            mediaDownloadTempFile, new ProgressListener() {
                                @Override
                                public void onProgress(long position, long total) {
                                    callback.onProgress(position, total);
                                }
                            });
                    File destFile = mediaDownloadTempFile;
                    String md5 = (String) params[3];
                    String newFileMd5 = Md5Util.fileMd5(destFile);
                    // TextUtils.equals treats two nulls as equal and otherwise compares the
                    // content, so only a matching hash promotes the temp file to params[2].
                    if (TextUtils.equals(newFileMd5, md5)) {
                        mediaDownloadTempFile.renameTo(new File(((String) params[2])));
                        callback.onSuccess(null);
                    } else {
                        // On a mismatch, control falls through to the trailing delete, so the
                        // rejected download is removed.
                        callback.onFail(-1);
                    }
                } catch (Throwable e1) {
                    // The finally block deletes the temp file even if onFail throws, and the
                    // return skips the final delete.
                    try {
                        e1.printStackTrace();
                        callback.onFail(-1);
                    } finally {
                        mediaDownloadTempFile.delete();
                    }
                    return;
                }
                mediaDownloadTempFile.delete();
            }
        });
    }

    /**
     * The last argument must be the {@link Task}, the one before it the {@link ApiCallback}.
     */
    private static void execute(Object... params) {
        // Each call becomes one queued Runnable, and its callback runs on whichever pool thread
        // picks it up.
        mThreadPool.execute(new ExecuteRun(params));
    }

    /**
     * Fetches a ContentVersion for appId and statContent. A failed response passes the server's
     * code field to onFail, and a ResponseFailException becomes code 1001.
     */
    public static void getContentVersion(final String appId, final String statContent, ApiCallback<ContentVersion> callback) {
        execute(appId, statContent, callback, new Task<ContentVersion>() {
            @Override
            public void run(ApiCallback<ContentVersion> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<ContentVersion> response = NoteApi.getContentVersion((String) params[0], (String) params[1]);
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Exchanges the session for extScope and delivers the resulting Session. Account responses
     * report failure through errorCode, not code.
     */
    public static void getExchange(String extScope, final ApiCallback<Session> callback) {
        execute(extScope, callback, new Task<Session>() {
            @Override
            public void run(ApiCallback<Session> callback, Object... params) {
                try {
                    ApiResponse<Session> response = AccountApi.exchangeSession((String) params[0]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Fetches note bodies for the given id map. The map reaches NoteApi.getNoteBodies through an
     * unchecked cast from the Object array.
     */
    public static void getNoteBody(String userId, Map<String, String> ids, ApiCallback<NoteBodyList> callback) {
        execute(userId, ids, callback, new Task<NoteBodyList>() {
            @Override
            public void run(ApiCallback<NoteBodyList> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<NoteBodyList> response = NoteApi.getNoteBodies((String) params[0], (Map<String, String>) params[1]);
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Lists note groups changed since modifiedDate. The long is boxed to Long in the Object array,
     * and the (long) cast unboxes it again.
     */
    public static void getNoteGroup(String userId, long modifiedDate, ApiCallback<NoteGroupList> callback) {
        execute(userId, modifiedDate, callback, new Task<NoteGroupList>() {
            @Override
            public void run(ApiCallback<NoteGroupList> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<NoteGroupList> response = NoteApi.getNoteGroups((String) params[0], (long) params[1]);
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Fetches the NoteList version data for userId since modifiedDate. It follows the same boxing
     * path as getNoteGroup.
     */
    public static void getNoteVersion(String userId, long modifiedDate, ApiCallback<NoteList> callback) {
        execute(userId, modifiedDate, callback, new Task<NoteList>() {
            @Override
            public void run(ApiCallback<NoteList> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<NoteList> response = NoteApi.getNoteVersion((String) params[0], (long) params[1]);
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Loads the profile of the user owning token, delivering a UserInfo or the account errorCode.
     */
    public static void getUserDetail(String token, final ApiCallback<UserInfo> callback) {
        execute(token, callback, new Task<UserInfo>() {
            @Override
            public void run(ApiCallback<UserInfo> callback, Object... params) {
                try {
                    ApiResponse<UserInfo> response = AccountApi.getUserProfile((String) params[0]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Serializes config to JSON and hands it to SdkConfig on the caller's thread. A JSONException
     * is only printed, so the caller gets no signal that applying the config failed.
     */
    public static void initializeEnv(InitConfig config) {
        try {
            SdkConfig.applyJson(GsonUtils.toJson2(config));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists default skin previews. Like the note calls, it reads the failure code from the code
     * field.
     */
    public static void listDefaultPreviewsInfo(final ApiCallback<ResourceInfoList> callback) {
        execute(callback, new Task<ResourceInfoList>() {
            @Override
            public void run(ApiCallback<ResourceInfoList> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<ResourceInfoList> response = SkinApi.listPreviews();
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Lists skin thumbnail metadata. It shares its failure handling with listDefaultPreviewsInfo.
     */
    public static void listSkinThumbnailsInfo(final ApiCallback<ResourceInfoList> callback) {
        execute(callback, new Task<ResourceInfoList>() {
            @Override
            public void run(ApiCallback<ResourceInfoList> callback, Object... params) {
                try {
                    app.note.api.ApiResponse<ResourceInfoList> response = SkinApi.listThumbnails();
                    onResponse(response.isSuccess(), response.data, response.code, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Signs in with username and password. The array is [userName, password, callback, task], so
     * the Task sits at index 3 and the callback at index 2.
     */
    public static void login(final String userName, final String password, ApiCallback<Session> callback) {
        execute(userName, password, callback, new Task<Session>() {
            @Override
            public void run(ApiCallback<Session> callback, Object... params) {
                try {
                    ApiResponse<Session> response = AccountApi.signIn((String) params[0], (String) params[1]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Signs in with third-party credentials. Indices 0 to 5 follow the parameter order, and the
     * boolean is boxed in the array and unboxed by the (boolean) cast.
     */
    public static void loginFromThirdParty(final String name, final String expireTime, final String atoken, final String uid, final String from, final boolean ignoreNickName, final ApiCallback<Session> callback) {
        execute(name, expireTime, atoken, uid, from, ignoreNickName, callback, new Task<Session>() {
            @Override
            public void run(ApiCallback<Session> callback, Object... params) {
                try {
                    ApiResponse<Session> response = AccountApi.loginMobileOauth((String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4], (boolean) params[5]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Signs out the session for token. A Void response carries no data, so success reaches
     * onSuccess as whatever response.data holds.
     */
    public static void logout(String token, ApiCallback<Void> callback) {
        execute(token, callback, new Task<Void>() {
            @Override
            public void run(ApiCallback<Void> callback, Object... params) {
                try {
                    ApiResponse<Void> response = AccountApi.signOut((String) params[0]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * 1001 is the code for a thrown transport failure. It differs from the -1 used by the two
     * download methods and from any server-sent code.
     */
    private static <T> void onNetworkError(ApiCallback<T> callback) {
        callback.onFail(1001);
    }

    /**
     * Only isSuccess chooses the branch. On failure, data is dropped and only errorCode reaches
     * the callback.
     */
    private static <T> void onResponse(boolean isSuccess, T data, int errorCode, ApiCallback<T> callback) {
        if (isSuccess) {
            callback.onSuccess(data);
        } else {
            callback.onFail(errorCode);
        }

    }

    /**
     * Updates the nickname for token and delivers the Boolean from the response.
     */
    public static void setUserNickName(String token, final String nickName, ApiCallback<Boolean> callback) {
        execute(token, nickName, callback, new Task<Boolean>() {
            @Override
            public void run(ApiCallback<Boolean> callback, Object... params) {
                try {
                    ApiResponse<Boolean> response = AccountApi.updateNickname((String) params[0], (String) params[1]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Only calls SdkConfig.reset(), synchronously on the calling thread.
     */
    public static void syncCheckAndClearOldNetworkLogs() {
        SdkConfig.reset();
    }

    /**
     * Runs three steps in order: fetch an upload token, upload the file at avatarPath, then
     * register the uploaded URL with the crop rectangle. The first failing step stops the chain.
     */
    public static void updateUserAvatar(final String avatarPath, final String token, final String userId, final int x, final int y, final int width, final int height, final ApiCallback<String> callback) {
        // avatarPath is not in the array, so params is [token, userId, x, y, width, height,
        // callback, task], and indices 2 to 5 are the crop values.
        execute(token, userId, x, y, width, height, callback, new Task<String>() {
            @Override
            public void run(ApiCallback<String> callback, Object... params) {
                try {
                    ApiResponse<String> uploadToken = AccountApi.getAvatarUploadToken(token, userId);
                    if (!uploadToken.isSuccess()) {
                        // isSuccess is false here, so the "error" string is dropped and onFail
                        // receives the token response's errorCode.
                        onResponse(uploadToken.isSuccess(), "error", uploadToken.errorCode, callback);
                        return;
                    }
                    String remoteUrl = AccountApi.uploadToQiniu(uploadToken.data, new File(avatarPath));
                    // An empty or null URL from the upload is reported the same way as a transport
                    // failure, with code 1001.
                    if (TextUtils.isEmpty(remoteUrl)) {
                        onNetworkError(callback);
                        return;
                    }
                    ApiResponse<String> response = AccountApi.uploadAvatar((String) params[0], (String) params[1], remoteUrl, (int) params[2], (int) params[3], (int) params[4], (int) params[5]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException | YunException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Fetches the SessionSummary for token, so a failed call shows the server's errorCode for that
     * token.
     */
    public static void validToken(String token, ApiCallback<SessionSummary> callback) {
        execute(token, callback, new Task<SessionSummary>() {
            @Override
            public void run(ApiCallback<SessionSummary> callback, Object... params) {
                try {
                    ApiResponse<SessionSummary> response = AccountApi.getSession((String) params[0]);
                    onResponse(response.isSuccess(), response.data, response.errorCode, callback);
                } catch (ResponseFailException e) {
                    e.printStackTrace();
                    onNetworkError(callback);
                }
            }
        });
    }

    /**
     * Every method in this class calls back on a pool thread. Only downloadSkinResources calls
     * onProgress.
     */
    public interface ApiCallback<T> {
        void onFail(int errorCode);

        void onProgress(long position, long total);

        void onSuccess(T result);
    }

    /**
     * Gives empty bodies for all three callbacks, so callers override only the ones they need.
     */
    public static class ApiCallbackAdapter<T> implements ApiCallback<T> {
        @Override
        public void onFail(int errorCode) {

        }

        @Override
        public void onProgress(long position, long total) {

        }

        @Override
        public void onSuccess(T data) {

        }
    }

    /**
     * params is the whole array built by execute, including the callback and the Task itself at
     * the last two indices.
     */
    private interface Task<T> {
        void run(ApiCallback<T> callback, Object... params);
    }

    /**
     * Holds the packed array until a pool thread runs it. It relies on the layout described at
     * execute, and a different layout fails at the casts with ClassCastException.
     */
    private static class ExecuteRun implements Runnable {
        Object[] params;

        public ExecuteRun(Object[] params) {
            this.params = params;
        }

        @Override
        public void run() {
            ((Task) params[params.length - 1]).run((ApiCallback) params[params.length - 2], params);
        }
    }
}
