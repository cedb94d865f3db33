/*
 * Relays theme download events from the shared Download engine to UI listeners and finishes
 * successful downloads. The singleton registers itself with Download on creation. Start, progress
 * and fail events for every queued item pass straight through to mListeners. Success is held back
 * until the theme has been checked against ThemeManager2 and saved through NoteServiceClient.
 * Download keys encode theme and user: buildThemeKey writes them and extractUserId reads them
 * back.
 */
package cn.norvavio.note.theme;

import android.text.TextUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.FileUtils;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.common.CacheDirs;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.theme.download.Download;
import cn.norvavio.note.theme.download.DownloadItem;
import cn.norvavio.note.theme.download.DownloadKeeping;
import cn.norvavio.note.theme.download.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeDownloadManager implements DownloadListener {

    /**
     * Created lazily by getInstance under a class lock; every caller shares this one instance and
     * its listener list.
     */
    private static ThemeDownloadManager sInstance;

    /**
     * Listeners fed by every callback below; addListener keeps out duplicates, so each one is
     * called once per event.
     */
    private List<DownloadListener> mListeners = new ArrayList<DownloadListener>();

    private Download mDownload;
    private NoteServiceClient mNoteServiceClient;
    private ThemeManager2 mThemeManager;

    private ThemeDownloadManager() {
        mNoteServiceClient = NoteServiceClient.getInstance();
        mDownload = Download.getInstance();
        mDownload.addListener(this);
        mThemeManager = ThemeManager2.getInstance();
    }

    public static ThemeDownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (ThemeDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new ThemeDownloadManager();
                }
            }
        }
        return sInstance;
    }

    // key format: "<themeId>---<userId>", or "<themeId>---local" when signed out
    public String buildThemeKey(String themeId) {
        // Example: theme "t1" while signed in as user "u9" gives "t1---u9"; signed out it gives
        // "t1---local".
        String key = themeId + "---";
        if (mNoteServiceClient.isSignIn()) {
            key += mNoteServiceClient.getOnlineUser().getUserId();
        } else {
            key += "local";
        }
        return key;
    }

    /**
     * Tasks created while signed out pass a null userId; the zip sits in that theme directory as
     * "<themeId>.zip".
     */
    public String getZipPath(String userId, String themeId) {
        File themeFile = CacheDirs.getThemeDir(AppBase.getInstance(), userId, themeId);
        File zipFile = new File(themeFile, themeId + ".zip");
        return zipFile.getAbsolutePath();
    }

    @Override
    public void onSuccess2(final DownloadItem item) {
        // Only theme tasks carry a ThemeInfo; other items are dropped here and no listener hears
        // of their success.
        if (!(item instanceof ThemeDownloadTask)) {
            return;
        }

        ThemeDownloadTask task = (ThemeDownloadTask) item;
        final ThemeInfo theme = task.getTheme();
        // If the theme is no longer known when the download ends, its record and files are removed
        // and listeners are not told.
        if (!mThemeManager.containsTheme(theme)) {
            mDownload.removeDownloadInfo(item.getKey());
            // 如果正在使用成功后主题已经被删除则删除主题文件
            FileUtils.deleteRecursively(
                    CacheDirs.getThemeDir(AppBase.getInstance(), task.getUserId(), theme.getId()));
            return;
        }

        // The user id comes back out of the key, so a download started while signed out saves the
        // theme with a null user id.
        theme.setUserId(extractUserId(task.getKey()));
        mNoteServiceClient.createOrUpdateTheme(theme, new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onSuccess() {
                // The statistics event and the listener fan-out run only after the service reports
                // success, inside the Runnable handed to EventCenter.
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        Statistics.recordEvent(String.format("theme_skin_%s", theme.getId()));
                        for (DownloadListener listener : mListeners) {
                            listener.onSuccess2(item);
                        }
                    }
                });
            }
        });
    }

    public void startDownload(ThemeDownloadTask task) {
        mDownload.enqueueDownload(task);
    }

    public void addListener(DownloadListener listener) {
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
    }

    /**
     * The key must be in buildThemeKey form; the list adapter treats a null result as no download
     * on record.
     */
    public DownloadKeeping.DownloadInfo getDownloadState(String key) {
        return mDownload.getDownloadInfo(key);
    }

    @Override
    public void onProgress(int progress, DownloadItem item) {
        for (DownloadListener listener : mListeners) {
            listener.onProgress(progress, item);
        }
    }

    @Override
    public void onFail(int errorCode, DownloadItem item) {
        // 258: not enough storage space
        if (errorCode == 258) {
            // The storage-full stat is recorded here, and listeners still receive the same code so
            // they can pick their own message.
            Statistics.recordEvent("public_storage_full");
        }
        for (DownloadListener listener : mListeners) {
            listener.onFail(errorCode, item);
        }
    }

    @Override
    public void onStart(DownloadItem item) {
        for (DownloadListener listener : mListeners) {
            listener.onStart(item);
        }
    }

    public void removeListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Inverse of buildThemeKey: "t1---u9" gives "u9", while "t1---local", an empty key, or a key
     * with no separator such as "t1" all give null.
     */
    public String extractUserId(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String splits[] = key.split("---");
        if (splits.length < 2) {
            return null;
        }
        return TextUtils.equals(splits[1], "local") ? null : splits[1];
    }
}
