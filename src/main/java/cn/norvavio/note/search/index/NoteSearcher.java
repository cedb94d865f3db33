/*
 * Searches the current user's notes for a keyword on a background HandlerThread and reports
 * matches to registered callbacks. The constructor starts an asynchronous load of the note list,
 * which is sorted by update time. It also sizes an LRU cache of the lines NoteFileLister returns
 * for each note, and starts the worker thread. Each setKeyword call replaces any queued search
 * message. The worker snapshots the note list, reads each note's lines from the cache or from its
 * directory, and posts each note that matches (ignoring case) through EventCenter. The volatile
 * keyword and destroyed flags let a running search stop once the keyword changes or the searcher
 * is destroyed.
 */
package cn.norvavio.note.search.index;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.main.notelist.NoteSorter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoteSearcher implements SearchController {

    private static final String TAG = "c";

    /**
     * Written on the main thread and read by the search thread; a search compares its starting
     * value with the current one to abandon itself once a newer keyword arrives.
     */
    private volatile String keyword;
    /**
     * Set by destroy and checked between the steps of a running search and in load callbacks, so
     * work already under way drops out.
     */
    private volatile boolean destroyed;
    /**
     * Bumped on each load request; a delivered list is kept only if no newer load started since,
     * e.g. calling reload while the first load is pending makes the first load's list be dropped.
     */
    private volatile int loadGeneration;

    /**
     * Shared between load callbacks and the search thread; each access here is guarded by
     * synchronized on this instance.
     */
    private ArrayList<Note> noteList = new ArrayList<Note>();
    /**
     * Changed on the main thread and iterated inside the runnables posted through EventCenter.
     */
    private List<SearchCallback> listeners = new ArrayList<SearchCallback>();
    /**
     * Maps a note id to the lines read from its directory, so repeated searches skip the file
     * read; bounded by byte size in initCache.
     */
    private LruCache<String, List<String>> contentCache;

    private SearchHandler searchHandler;
    private HandlerThread searchThread;
    private NoteServiceClient noteClient;

    /**
     * Captured once at construction; searches keep reading this user's directory for the life of
     * the instance.
     */
    private String currentUserId;

    public NoteSearcher() {
        noteClient = NoteServiceClient.getInstance();
        currentUserId = noteClient.isSignIn() ? noteClient.getOnlineUser().getId() : null;

        // The load completes asynchronously, so a search started before it delivers sees no notes.
        loadNotes(null);

        initCache();

        startSearchThread();
    }

    /**
     * Runs on the search thread for message code 1; it reads the keyword once, then rechecks
     * destroyed and the keyword for each note so a stale pass returns early.
     */
    private void processMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }

        if (destroyed) {
            LogUtil2.error(TAG, "is destroy 111111");
            return;
        }

        String keyWord = this.keyword;

        LogUtil2.error(TAG, "new keyWord：" + keyWord);

        // 拷贝
        ArrayList<Note> noteListCopy;
        synchronized (this) {
            // Cloning under the lock lets the loop iterate while a load callback or reload changes
            // noteList, without a ConcurrentModificationException.
            noteListCopy = (ArrayList<Note>) noteList.clone();
        }

        LogUtil2.error(TAG, "note list size：" + noteListCopy.size());

        // 匹配
        for (Note note : noteListCopy) {
            if (destroyed) {
                LogUtil2.error(TAG, "is destroy 222222");
                return;
            }

            // A newer setKeyword has already queued its own search, so this pass stops instead of
            // reporting results for the old keyword.
            if (!TextUtils.equals(keyWord, this.keyword)) {
                LogUtil2.error(TAG, "change keyWord 111111");
                return;
            }

            // 解析文件
            String path = note.getInfo().getId();

            List<String> content = contentCache.get(path);

            if (content == null) {

                if (destroyed) {
                    LogUtil2.error(TAG, "is destroy 333333");
                    return;
                }

                // currentUserId is null when nobody was signed in at construction;
                // FileUtils.defaultIfEmpty supplies the value passed in that case.
                String dirPath = FileUtils.getUserDir(AppBase.getInstance(), FileUtils.defaultIfEmpty(currentUserId), path).getAbsolutePath();

                LogUtil2.error(TAG, "parse note dir path：" + dirPath);

                content = NoteFileLister.listNoteTitles(dirPath);
                // A null result is not cached, so that note's directory is read again on the next
                // search.
                if (content != null) {
                    LogUtil2.error(TAG, "parse note content：" + content);

                    contentCache.put(path, content);
                }
            }

            if (content != null) {
                String search = findMatch(content, keyWord);
                if (!TextUtils.isEmpty(search)) {
                    // Rechecked right before notifying because reading and matching may take long
                    // enough for the keyword to change.
                    if (!TextUtils.equals(keyWord, this.keyword)) {
                        LogUtil2.error(TAG, "change keyWord 222222");

                        return;
                    }

                    if (destroyed) {
                        LogUtil2.error(TAG, "is destroy 444444");
                        return;
                    }

                    LogUtil2.error(TAG, "match content：" + search);
                    // 通知结果
                    notifyResult(new SearchResult(note, search, keyWord));
                }
            }

        }
    }

    /**
     * Returns the first non-null line containing the keyword, ignoring case, or null; e.g. lines
     * ["Shopping", "Buy milk"] with keyword "MILK" return "Buy milk". An empty keyword matches the
     * first non-null line, since indexOf("") is 0.
     */
    private String findMatch(List<String> content, String keyWord) {
        if (content == null || keyWord == null || content.isEmpty()) {
            return null;
        }

        for (String str : content) {
            if (str == null) {
                continue;
            }

            // 忽略大小写匹配
            int i = str.toLowerCase().indexOf(keyWord.toLowerCase());
            if (i >= 0) {
                return str;
            }
        }

        return null;
    }

    /**
     * Each result is posted separately, so listeners receive matches one at a time while the scan
     * continues.
     */
    private void notifyResult(final SearchResult result) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {

                for (SearchCallback searchCallback : listeners) {
                    searchCallback.onResult(result);
                }
            }
        });
    }

    /**
     * Caps the cache at a fifth of the currently free heap, limited to Integer.MAX_VALUE and at
     * least 1 MiB; e.g. 40 MiB free gives 8 MiB, while 3 MiB free gives about 614 KiB, raised to 1
     * MiB.
     */
    private void initCache() {
        long freeMemorySize = Runtime.getRuntime().freeMemory() / 5;
        long maxSize = Math.min(Integer.MAX_VALUE, freeMemorySize);
        int maxSizeInt = (int) Math.max(1024 * 1024, maxSize);
        LogUtil2.error(TAG, "maxSize：" + maxSize + " ,maxSizeInt：" + maxSizeInt);

        contentCache = new LruCache<String, List<String>>(maxSizeInt) {
            @Override
            protected int sizeOf(String key, List<String> value) {
                int size = 0;

                if (value != null && !value.isEmpty()) {
                    for (String str : value) {
                        size += str.getBytes().length;
                    }
                }

                return size;
            }
        };
    }

    /**
     * Asks the note service for every note and sorts them with the update-time comparator on the
     * delivery thread, then appends them in an EventCenter runnable. onLoaded gets true whenever
     * that runnable runs on a live searcher, even when the list was dropped as stale.
     */
    private void loadNotes(final Callback<Boolean> onLoaded) {
        final int generation = ++loadGeneration;
        noteClient.readAllNotes(new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
            @Override
            public void onDeliverData(final List<Note> list) {
                Collections.sort(list, NoteSorter.SortOptions.UPDATE_TIME.comparator);

                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        // Only the latest load fills the list; an older one would add the notes twice.
                        if (generation == loadGeneration) {
                            synchronized (NoteSearcher.this) {
                                noteList.addAll(list);
                            }
                        }

                        if (onLoaded != null) {
                            onLoaded.onResult(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * getLooper waits until the thread's looper exists, so searchHandler is ready when the
     * constructor returns.
     */
    private void startSearchThread() {
        searchThread = new HandlerThread("NoteSearch");
        searchThread.start();
        searchHandler = new SearchHandler(searchThread.getLooper());
    }

    /**
     * Posted for every handled message, so listeners may see several starts before one end when
     * keywords change quickly.
     */
    private void notifyStart() {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (SearchCallback searchCallback : listeners) {
                    searchCallback.onSearchStart();
                }
            }
        });
    }

    private void notifyEnd() {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (SearchCallback searchCallback : listeners) {
                    searchCallback.onSearchEnd();
                }
            }
        });
    }

    /**
     * Main-thread only. Setting destroyed first makes a running search and any pending load
     * callback drop out; removing queued messages and quitting the thread stop further searches.
     */
    @Override
    public void destroy() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("only run on ui thread");
        }

        destroyed = true;

        synchronized (this) {
            noteList.clear();
        }

        contentCache.evictAll();

        listeners.clear();

        searchHandler.removeMessages(1);

        searchThread.quit();
    }

    /**
     * Clears cached content and notes, then starts a load whose generation number supersedes any
     * load still pending.
     */
    @Override
    public void reload(Callback<Boolean> onLoaded) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("only run on ui thread");
        }

        contentCache.evictAll();
        synchronized (this) {
            noteList.clear();
        }
        loadNotes(onLoaded);
    }

    @Override
    public void removeListener(SearchCallback listener) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("only run on ui thread");
        }

        listeners.remove(listener);
    }

    /**
     * Main-thread only. Removing the pending message first keeps at most one search queued, for
     * the latest keyword; a search already running notices the change and returns.
     */
    @Override
    public void setKeyword(String keyword) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("only run on ui thread");
        }

        this.keyword = keyword;

        // 移除掉搜索消息
        searchHandler.removeMessages(1);

        // 发送搜索消息
        searchHandler.sendEmptyMessage(1);
    }

    /**
     * Duplicates are ignored, so each listener gets each event once.
     */
    @Override
    public void addListener(SearchCallback listener) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("only run on ui thread");
        }

        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Wraps each search in start and end notifications; the end is sent only if no further search
     * message is queued, so a burst of keyword changes closes with one end after the last search.
     */
    private class SearchHandler extends Handler {
        public SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            notifyStart();

            processMessage(msg);

            if (!hasMessages(1)) {
                notifyEnd();
            }
        }
    }
}
