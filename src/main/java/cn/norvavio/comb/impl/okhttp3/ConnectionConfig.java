/*
 * Holds mutable connection settings for an HTTP client: three timeouts, a proxy selector, retry,
 * redirect, keep-alive, ping, pool and request limits, plus an encryption level chosen from a
 * nested enum. Every default is set where its field is declared, callers overwrite values through
 * setters, and only some values are read back through getters.
 */
package cn.norvavio.comb.impl.okhttp3;

import java.net.ProxySelector;

public class ConnectionConfig {


    /**
     * Each constant carries a fixed numeric level, from 0 for none up to 2, which is set when the
     * constant is created.
     */
    public enum EncryptVersion{
        encrypt_none(0),
        encrypt_version_1(1),
        encrypt_version_2(2);

        private int version;

        private EncryptVersion(int version){
           this.version = version;
        }
    }

    /**
     * Connect, read and write timeouts all start at 15000 and keep that value unless their setter
     * replaces it; the setters take any int, zero or negative included, without checks.
     */
    private int connectTimeout = 15000;

    private int readTimeout = 15000;

    private int writeTimeout = 15000;

    /**
     * Zero is the starting value for both the idle-connection limit and the request limit.
     */
    private int maxIdleConnections = 0;           // 空闲连接

    private int maxRequests = 0;                  // 最大请求数。。

    /**
     * Stays null until setProxySelector is called, so getProxySelector can return null.
     */
    private ProxySelector proxySelector;

    private String userAgent = null;              // User-Agent

    private boolean debug = false;

    private String baseUrl = null;

    /**
     * Retry on connection failure and following redirects start as true, while keep-alive and
     * compression start as false.
     */
    private boolean retryOnConnectionFailure = true;        // 是否连接错误重试

    private int pingInterval = 0;

    private boolean keepAlive = false;            // 是否保持连接

    private boolean followRedirects = true;       // 是否重定向

    /**
     * Starts at the level-zero constant.
     */
    private EncryptVersion encryptVersion = EncryptVersion.encrypt_none;

    private boolean enableCompression = false;      // 设置请求是否压缩

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public ProxySelector getProxySelector() {
        return proxySelector;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
        this.retryOnConnectionFailure = retryOnConnectionFailure;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public void setProxySelector(ProxySelector proxySelector) {
        this.proxySelector = proxySelector;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        this.maxIdleConnections = maxIdleConnections;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

}
