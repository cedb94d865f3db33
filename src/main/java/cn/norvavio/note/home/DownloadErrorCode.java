/*
 * Reasons a data download stops: no network, server error, or a required logout.
 */
package cn.norvavio.note.home;

public enum DownloadErrorCode {
    /**
     * 没有网络并且自动退出
     */
    NO_NETWORK_AUTO_CANCEL,
    /**
     * 数据加载失败,服务器异常
     */
    SERVER_ERROR,
    /**
     * 需要登出并且自动退出
     */
    LOGOUT_AUTO_CANCEL;
}
