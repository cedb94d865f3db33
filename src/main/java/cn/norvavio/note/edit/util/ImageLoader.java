/*
 * Delivers bitmaps for attachment paths to LoadCallback listeners. loadImage returns an ImageTask,
 * whose request registers a listener and posts a LoadRunnable to a single HandlerThread. The
 * runnable first tries BitmapCache and, when the file is absent, downloads it with
 * NoteService2.syncAttachment2. Two maps are shared: tasks holds each path whose download is in
 * flight, and pathListeners holds one listener list per path that every task for that path appends
 * to, so a running download also serves later requesters. Results reach listeners through
 * EventCenter, and each delivery clears the list.
 */
package cn.norvavio.note.edit.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.core.util.NoteFileLister;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader<T> {

    /**
     * Reads the cache first; on a miss it asks BitmapCache to decode and store the file, then
     * reads again. Any exception or failed decode gives null.
     */
    public static Bitmap getCachedBitmap(String path, Rect bounds) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapCache.getInstance().getBitmap(path, bounds.width(), bounds.height());
            if (bitmap == null) {
                boolean success = BitmapCache.getInstance().cacheBitmap(path, bounds.width(), bounds.height());

                if (success) {
                    bitmap = BitmapCache.getInstance().getBitmap(path, bounds.width(), bounds.height());
                }
            }
        }catch (Exception e){
            return null;
        }
        return bitmap;
    }

    private static ImageLoader instance;
    private HandlerThread thread;
    private Handler handler;
    private static final String TAG = "AsyncImageLoadThread";
    private Map<String, ImageTask> tasks;
    private Map<String, List<LoadCallback<Bitmap>>> pathListeners;

    /**
     * Created lazily, without locking.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            ImageLoader loader = new ImageLoader();
            instance = loader;
        }
        return instance;
    }

    /**
     * Runs its body only on the first loadImage; nothing here quits the thread, so the handler and
     * both maps are reused by every later call.
     */
    private void initThread() {
        if (this.thread == null) {
            this.thread = new HandlerThread(TAG);
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
            this.tasks = new HashMap();
            this.pathListeners = new HashMap();
        }
    }

    /**
     * Returns the same list object for a path every time, so a listener added through one task
     * receives results from whichever LoadRunnable delivers for that path.
     */
    private List<LoadCallback<Bitmap>> listenersFor(String path) {
        List<LoadCallback<Bitmap>> list = this.pathListeners.get(path);
        if (list == null) {
            list = new ArrayList();
            this.pathListeners.put(path, list);
        }
        return list;
    }

    public ImageTask<Bitmap> loadImage(String path, Rect size, String cacheDir) {
        initThread();
        // A path is in tasks only while its download runs, so this hands back the in-flight task
        // instead of a new one.
        if (this.tasks.containsKey(path)) {
            LogUtil2.error(TAG, path + " the task is exist");
            return this.tasks.get(path);
        }
        ImageTask<Bitmap> task = new ImageTask<Bitmap>()
        {
            Runnable task;
            List<ImageLoader.LoadCallback<Bitmap>> listeners = ImageLoader.this.listenersFor(path);

            @Override
            public void request(ImageLoader.LoadCallback<Bitmap> listener)
            {
                // onStart fires before anything else. If a download for the path is running, the
                // listener just joins the shared list and waits for that download.
                listener.onStart();
                this.listeners.add(listener);
                if (ImageLoader.this.tasks.containsKey(path)) {
                    return;
                }
                // Every request that gets this far posts its own runnable, so several requests
                // made before a download starts each run the cache check.
                this.task = new ImageLoader.LoadRunnable(this, this.listeners, path, size, cacheDir);
                ImageLoader.this.handler.post(this.task);
            }
        };
        return task;
    }

    private class LoadRunnable
            implements Runnable
    {
        String path;
        Rect size;
        List<ImageLoader.LoadCallback<Bitmap>> listeners;
        ImageTask task;
        final String cacheDir;

        public LoadRunnable(ImageTask task, List<LoadCallback<Bitmap>> listeners, String path, Rect size,String cacheDir)
        {
            this.path = path;
            this.size = size;
            this.listeners = listeners;
            this.task = task;
            this.cacheDir = cacheDir;
        }

        /**
         * Runs on the handler thread. A cached or decodable bitmap is delivered at once. An
         * existing file that would not decode gets no delivery. Otherwise a download starts,
         * unless one is already running.
         */
        public void run()
        {
            try{
                Bitmap bitmap = ImageLoader.getCachedBitmap(this.path, this.size);
                if (bitmap != null) {
                    ImageLoader.this.tasks.remove(this.path);
                    EventCenter.getInstance().post(new Runnable()
                    {
                        @Override
                        public void run() {
                            for (ImageLoader.LoadCallback<Bitmap> listener : LoadRunnable.this.listeners) {
                                listener.onLoaded(bitmap);
                            }
                            LoadRunnable.this.listeners.clear();
                        }
                    });
                    return;
                }

                File file = new File(this.path);
                // This point is reached only when decoding failed, so a present file is treated as
                // unreadable rather than downloaded again, and its listeners get no onLoaded call.
                if (file.exists()) {
                    dropListeners();
                    return;
                }
                if (ImageLoader.this.tasks.containsKey(this.path)) {
                    // Another runnable already registered a download for this path, and the shared
                    // list means that download will notify these listeners too.
                    return;
                }
                // The task is registered before the download so that later requests for the path
                // join it instead of posting again.
                ImageLoader.this.tasks.put(this.path, this.task);
                final String imageName = NoteFileLister.decodePath(cn.norvavio.note.core.util.FileUtils.getFileName(this.path));
                NoteService2.syncAttachment2(cacheDir,imageName, this.path, new Callback<Boolean>() {
                            @Override
                            public void onResult(Boolean object) {
                                // The task is removed first, so a request made during delivery
                                // starts a new load.
                                ImageLoader.this.tasks.remove(path);
                                Bitmap bitmap = null;
                                final boolean success = object;
                                // On success the file is decoded on the callback's thread. A
                                // bitmap that still won't decode is delivered as null, as is a
                                // failed download.
                                if (success) {
                                    bitmap = ImageLoader.getCachedBitmap(path, size);
                                    LogUtil2.error(TAG, "loading finished ");
                                    final Bitmap downBitmap = bitmap;
                                    EventCenter.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (downBitmap != null) {
                                                for (ImageLoader.LoadCallback<Bitmap> listener : LoadRunnable.this.listeners) {
                                                    listener.onLoaded(downBitmap);
                                                }
                                            } else {
                                                for (ImageLoader.LoadCallback<Bitmap> listener : LoadRunnable.this.listeners) {
                                                    listener.onLoaded(null);
                                                }
                                            }
                                            LoadRunnable.this.listeners.clear();
                                        }
                                    });

                                } else {

                                    EventCenter.getInstance().post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            for (ImageLoader.LoadCallback<Bitmap> listener : LoadRunnable.this.listeners) {
                                                listener.onLoaded(null);
                                            }
                                            LoadRunnable.this.listeners.clear();
                                        }
                                    });

                                }
                            }
                        }
                );
            }catch (Exception e){
                Log.e(TAG,e.toString());
                // Any exception above ends like the unreadable-file case: no result is delivered,
                // and the listeners are dropped unless a download still holds them.
                dropListeners();
            }
        }

        /**
         * The listeners of the path are shared with later tasks, so those that will get no result
         * are dropped, unless a download of the path still delivers to them.
         */
        private void dropListeners() {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (!ImageLoader.this.tasks.containsKey(path)) {
                        LoadRunnable.this.listeners.clear();
                    }
                }
            });
        }
    }

    /**
     * In this loader onLoaded receives null whenever no bitmap could be produced.
     */
    public static abstract interface LoadCallback<T> {
        public abstract void onStart();
        public abstract void onError(Exception paramException);
        public abstract void onLoaded(T paramT);
    }
}
