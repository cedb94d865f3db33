/*
 * Runs theme archive downloads through the note service client and reports their progress to
 * registered listeners. Every state change is sent as a message to messageHandler, so the listener
 * list, DownloadKeeping and the enqueue checks are touched only on that handler's thread.
 * DownloadTask runs on the pool and gets client callbacks wherever the client delivers them.
 * taskMap holds the keys of running downloads so duplicates are refused, and a key leaves it on
 * success or failure. A downloaded archive is unzipped into its own folder and then deleted.
 */
package cn.norvavio.note.theme.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.report.ZipUtils;
import cn.norvavio.note.base.util.Md5Utils2;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.StorageUtil;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Download {

    private static final String TAG = "Download";

    /**
     * These are messageHandler's what codes, and each one is handled by a case in its switch.
     */
    private static final int MESSAGE_DOWNLOAD_START = 17;
    private static final int MESSAGE_DOWNLOAD_PROGRESS = 18;
    private static final int MESSAGE_DOWNLOAD_SUCCESS = 19;
    private static final int MESSAGE_DOWNLOAD_FAIL = 20;
    private static final int MESSAGE_ADD_LISTENER = 257;
    private static final int MESSAGE_REMOVE_LISTENER = 258;
    private static final int MESSAGE_DOWNLOAD_ENQUEUE = 4097;

    /**
     * These codes reach onFail as arg1 when onError can name a local cause; otherwise the client's
     * own code is passed on.
     */
    private static final int ERROR_NETWORK = 257;
    private static final int ERROR_SPACE_LOW = 258;
    private static final int ERROR_ZIP = 259;
    // 5 MB
    private static final long STORAGE_LOW_LEVEL = 5242880L;

    private NoteServiceClient client;
    private static Download instance;
    /**
     * Only changed inside messageHandler's switch, which handles one message at a time.
     */
    private List<DownloadListener> listeners = new ArrayList<>();
    private LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private ThreadPoolExecutor executor;
    /**
     * Per-key status and progress, written only from messageHandler.
     */
    private DownloadKeeping downloadKeeping;
    /**
     * Keys of downloads that have started and not yet reported a result; an enqueue whose key is
     * present is ignored.
     */
    private Map<String, DownloadTask> taskMap;

    private Download() {
        client = NoteServiceClient.getInstance();
        downloadKeeping = new DownloadKeeping();
        // Core size 0 with keep-alive 0 lets idle threads end. Because the queue is unbounded, the
        // pool never grows past its core size, so the maximum of 3 only matters once put raises
        // the core size.
        executor = new ThreadPoolExecutor(0, 3, 0, TimeUnit.MILLISECONDS, taskQueue);
        taskMap = new ConcurrentHashMap<String, DownloadTask>() {
            @Override
            public DownloadTask put(String key, DownloadTask value) {
                try {
                    return super.put(key, value);
                } finally {
                    if (executor.getCorePoolSize() < 3) {
                        executor.setCorePoolSize(3);
                        LogUtil2.debug(TAG, "set core pool max size");
                    }
                }
            }

            @Override
            public boolean remove(Object key, Object value) {
                try {
                    return super.remove(key, value);
                } finally {
                    if (isEmpty() && executor.getCorePoolSize() > 0) {
                        executor.setCorePoolSize(0);
                        LogUtil2.debug(TAG, "set core pool min size");
                    }
                }
            }
        };
    }

    /**
     * The first caller's thread also fixes the looper messageHandler binds to, since the handler
     * is created during construction; a thread without a looper makes that construction throw.
     */
    public static Download getInstance() {
        if (instance == null) {
            synchronized (Download.class) {
                if (instance == null) {
                    instance = new Download();
                }
            }
        }
        return instance;
    }

    /**
     * Registration goes through messageHandler so the list only changes on its thread; a listener
     * already present is not added twice.
     */
    public void addListener(DownloadListener listener) {
        messageHandler.obtainMessage(MESSAGE_ADD_LISTENER, listener).sendToTarget();
    }

    /**
     * 必须在主线程调用
     */
    public DownloadKeeping.DownloadInfo getDownloadInfo(String key) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Must be called on the main thread.");
        }
        // Returns the stored DownloadInfo object itself, so later updates show through it; null if
        // the key was never recorded or was removed.
        return downloadKeeping.getInfo(key);
    }

    /**
     * 必须在主线程调用
     */
    public void removeDownloadInfo(String key) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Must be called on the main thread.");
        }
        // Only the recorded status goes. A download still running for the key keeps going, and its
        // next progress or result message creates a fresh entry.
        downloadKeeping.removeInfo(key);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs Download; all
     * listener calls and DownloadKeeping updates happen here.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD_LISTENER:
                    DownloadListener listener = (DownloadListener) msg.obj;
                    if (!listeners.contains(listener)) listeners.add(listener);
                    break;
                case MESSAGE_REMOVE_LISTENER:
                    listener = (DownloadListener) msg.obj;
                    listeners.remove(listener);
                    break;

                case MESSAGE_DOWNLOAD_ENQUEUE:
                    DownloadItem item = (DownloadItem) msg.obj;
                    // A second enqueue of a key that is still downloading is dropped.
                    if (taskMap.containsKey(item.getKey())) break;
                    File file = new File(item.getFilePath());
                    // A file already on disk whose MD5 matches the checksum counts as done, so
                    // success is reported without a download or a START message.
                    if (file.exists() && TextUtils.equals(Md5Utils2.fileMd5(file), item.getChecksum())) {
                        messageHandler.obtainMessage(MESSAGE_DOWNLOAD_SUCCESS, item).sendToTarget();
                        break;
                    }
                    // START is queued, but start() claims the key in taskMap right away. An
                    // enqueue of the same key that is already waiting in the queue is therefore
                    // skipped.
                    messageHandler.obtainMessage(MESSAGE_DOWNLOAD_START, item).sendToTarget();
                    new DownloadTask(item).start();
                    break;
                case MESSAGE_DOWNLOAD_START:
                    item = (DownloadItem) msg.obj;
                    // markReady resets progress to 0 even when an older entry for the key exists.
                    downloadKeeping.markReady(item.getKey());
                    for (DownloadListener l : listeners) {
                        l.onStart(item);
                    }
                    break;
                case MESSAGE_DOWNLOAD_SUCCESS:
                    item = (DownloadItem) msg.obj;
                    // Freeing the key lets the same item be enqueued again later.
                    taskMap.remove(item.getKey());
                    downloadKeeping.updateStatus(item.getKey(), DownloadKeeping.DownloadStatus.success);
                    for (DownloadListener l : listeners) {
                        l.onSuccess2(item);
                    }
                    break;
                case MESSAGE_DOWNLOAD_PROGRESS:
                    item = (DownloadItem) msg.obj;
                    // arg1 carries the percentage computed in onProgress.
                    downloadKeeping.updateProgress(item.getKey(), msg.arg1);
                    for (DownloadListener l : listeners) {
                        l.onProgress(msg.arg1, item);
                    }
                    break;
                case MESSAGE_DOWNLOAD_FAIL:
                    item = (DownloadItem) msg.obj;
                    taskMap.remove(item.getKey());
                    // arg1 is the error code. Failures posted without one, such as the sign-in
                    // check in run, arrive with 0.
                    downloadKeeping.updateStatus(item.getKey(), DownloadKeeping.DownloadStatus.fail);
                    for (DownloadListener l : listeners) {
                        l.onFail(msg.arg1, item);
                    }
                    break;
            }
        }
    };

    public void enqueueDownload(DownloadItem item) {
        messageHandler.obtainMessage(MESSAGE_DOWNLOAD_ENQUEUE, item).sendToTarget();
    }

    /**
     * A single download. It is both the pool's Runnable and the client's callback, so one item
     * reaches onProgress, onError and onSuccess, and each of those only posts a message back to
     * messageHandler.
     */
    private class DownloadTask extends NoteServiceClient.ClientCallbackAdapter implements Runnable {
        DownloadItem item;

        public DownloadTask(DownloadItem item) {
            this.item = item;
        }

        public void start() {
            String key = item.getKey();
            // The caller in messageHandler has already checked the key; this check repeats it
            // before the key is claimed.
            if (taskMap.containsKey(key)) return;
            taskMap.put(key, this);
            executor.execute(this);
            LogUtil2.error(TAG, "submit downloadKey:" + item.getKey() + ", downloadMap size:" + taskMap.size());
        }

        @Override
        public void run() {
            // If not signed in, it reports a failure, so the key leaves taskMap and a later
            // enqueue of that key can start again.
            if (!client.isSignIn()) {
                messageHandler.obtainMessage(MESSAGE_DOWNLOAD_FAIL, item).sendToTarget();
                return;
            }
            String userID = client.getOnlineUser().getUserId();
            // The client is handed this task as its callback, so the outcome arrives in the
            // overrides below.
            client.downloadTheme(userID, item.getUrl(), item.getFilePath(), item.getChecksum(), DownloadTask.this);
        }

        @Override
        public void onError(int errCode, String msg) {
            File file = new File(item.getFilePath());
            // If there is no network the code becomes ERROR_NETWORK. Otherwise, when the target
            // folder has less than the low level free (for example 3 MB), it becomes
            // ERROR_SPACE_LOW. In any other case the client's code passes through unchanged.
            if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
                errCode = ERROR_NETWORK;
                LogUtil2.error(TAG, "network error");
            } else {
                try {
                    long availableBytes = StorageUtil.getAvailableBytes(file.getParentFile().getPath());
                    // A result of -1 is left out of the low-space test.
                    if (-1 != availableBytes && availableBytes < STORAGE_LOW_LEVEL) {
                        errCode = ERROR_SPACE_LOW;
                        LogUtil2.error(TAG, "free space not enough");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            messageHandler.obtainMessage(MESSAGE_DOWNLOAD_FAIL, errCode, errCode, item).sendToTarget();
            // The partial file is deleted after FAIL is posted, so a retry finds no leftover file
            // at the target path.
            file.delete();
        }

        @Override
        public void onProgress(long soFar, long total) {
            // Example: 512 of 2048 bytes gives 25; an unknown total (0) shows 0. The cast
            // truncates toward zero.
            int progress = total > 0 ? (int) (soFar * 100 / total) : 0;
            LogUtil2.error(TAG, "onProgress:" + soFar + " ," + total + " ," + progress);
            messageHandler.obtainMessage(MESSAGE_DOWNLOAD_PROGRESS, progress, progress, item).sendToTarget();
        }

        @Override
        public void onSuccess() {
            String filePath = item.getFilePath();
            try {
                // SUCCESS is posted only if unzip throws no IOException.
                ZipUtils.unzip(filePath, new File(filePath).getParent());
                messageHandler.obtainMessage(MESSAGE_DOWNLOAD_SUCCESS, item).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                messageHandler.obtainMessage(MESSAGE_DOWNLOAD_FAIL, ERROR_ZIP, ERROR_ZIP, item).sendToTarget();
            } finally {
                // The archive is deleted on both paths, so on a later enqueue the checksum
                // shortcut finds no file and the download runs again.
                new File(filePath).delete();
            }
        }
    }
}
