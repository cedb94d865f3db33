/*
 * The callbacks that Download makes from its message handler at each stage of a download.
 */
package cn.norvavio.note.theme.download;

public interface DownloadListener {

    void onStart(DownloadItem item);

    void onSuccess2(DownloadItem item);

    void onProgress(int progress, DownloadItem item);

    void onFail(int errorCode, DownloadItem item);
}
