/*
 * Supplies Glide with an InputStream for a note thumbnail, identified by a note id and a file key.
 * loadData tries three sources in turn: the shared thumbnail cache directory, then a per-note
 * directory when the user is not signed in, and finally a network download. The download goes into
 * a timestamped temporary file, which is renamed onto the cache path. The opened stream is kept in
 * a field so that cleanup can close it after Glide has read it. Every failure is reported through
 * onLoadFailed.
 */
package cn.norvavio.note.noteservice.down.thumb;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.norvavio.note.base.NoteApp;
import cn.norvavio.note.home.ThumbRequest;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import g3.CacheDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import o2.CacheKeyUtil;

import w5.FileHelper;

import y4.ThumbDownloader;

import u5.Logger;

/**
 * 列表缩略图loadData
 */
public class S3ThumbFetcher implements DataFetcher<InputStream> {
    private static final String TAG = "S3ThumbFetcher";

    /**
     * Both values are copied from the request at construction. If either is empty, loadData fails
     * at once without touching disk or network.
     */
    private final String noteId;
    private final String fileKey;
    /**
     * Holds the stream last handed to the callback so cleanup can close it. It stays null until
     * loadData delivers data.
     */
    private InputStream stream;

    public S3ThumbFetcher(ThumbRequest request) {
        noteId = request.getNoteId();
        fileKey = request.getFileKey();
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
        try {
            if (TextUtils.isEmpty(noteId) || TextUtils.isEmpty(fileKey)) {
                callback.onLoadFailed(new Exception("loadData thumb params is error"));
                return;
            }
            // The cache file is named by the file key alone inside the thumbnail directory, so
            // lookups by the same key map to the same file whatever the note id.
            File thumbFile = new File(CacheDirs.getThumbDir(NoteApp.getInstance()), fileKey);
            //优先从图片大图key获取
            if (thumbFile.exists()) {
                stream = new FileInputStream(thumbFile);
                callback.onDataReady(stream);
                return;
            }
            //游客场景，再从图片旧版本加载
            if (!NoteServiceClient.getInstance().isSignIn()) {
                // For guests, the folder is resolved from the client's current user id and the
                // note id. The file name comes from CacheKeyUtil rather than the raw key.
                File noteStorage = CacheDirs.getNoteDir(NoteApp.getInstance(), NoteServiceClient.getInstance().getUserId(), noteId);
                String thumbFileName = CacheKeyUtil.getThumbFileName(fileKey);
                File file = new File(noteStorage, thumbFileName);
                if (file.exists()) {
                    stream = new FileInputStream(file);
                    callback.onDataReady(stream);
                    return;
                }
            }
            //文件不存在，则从网络下载
            File tempFile = null;
            try {
                // The temp name appends a millisecond timestamp, so key abc at time 12345 gives
                // abc.temp12345 beside the cache file. A partly written download therefore never
                // sits at the path the first lookup checks.
                tempFile = new File(thumbFile.getAbsolutePath() + ".temp" + System.currentTimeMillis());
                // Creates the thumbnail directory on first use so the downloader has somewhere to
                // write the temp file.
                if (!FileHelper.exists(tempFile.getParent())) {
                    tempFile.getParentFile().mkdirs();
                }
                //使用临时文件进行缩略图的下载，下载完成后将该文件移动至目标路径
                File resultFile = ThumbDownloader.download(NoteServiceClient.getInstance().getToken(), noteId, fileKey, tempFile);
                // Moves the finished download onto the cache path, so later loads of the same key
                // are served by the first lookup.
                resultFile.renameTo(thumbFile);
                stream = new FileInputStream(thumbFile);
                callback.onDataReady(stream);
            } catch (Throwable e) {
                Logger.error(TAG, "catch exp!", e);
                callback.onLoadFailed(new Exception(e.getMessage()));
            } finally {
                // Runs on both success and failure, so a leftover temp file is removed either way.
                FileHelper.delete(tempFile);
            }
        } catch (Exception ex) {
            // Catches failures outside the download block, such as opening an existing cached
            // file.
            callback.onLoadFailed(ex);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void cleanup() {
        // The null check makes cleanup do nothing when loadData failed or never ran. Resetting to
        // null stops a second call from closing the stream again.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // Reported as remote for every result, including streams opened from local cache files.
        return DataSource.REMOTE;
    }

}
