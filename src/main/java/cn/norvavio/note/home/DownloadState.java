/*
 * Download states, declared as NONE, START, DOWNLOADING, END and ERROR.
 */
package cn.norvavio.note.home;

public enum DownloadState {
    /**
     * 数据下载状态
     */
    NONE, START, DOWNLOADING, END,ERROR;

}
