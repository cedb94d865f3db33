/*
 * Sends requests described by NetReq through HttpURLConnection and returns a NetResp. doReq routes
 * GET and DELETE to get and POST and PUT to post; both call openConnection, which builds the URL,
 * installs an SNI-setting socket factory and a hostname check for https, then applies method,
 * timeouts and headers through setDefaultHeader. post writes the body after connecting, and both
 * end in readContent, which fills status, headers and, on 200, the body text. The SNI factory
 * reads the connection's Host request property, which NetWorker may set to the original host.
 */
package com.velberia.support.stat.net;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import com.velberia.support.stat.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * desc   : 网络请求核心类
 */
final class NetCore {
    private static final String DEF_AGENT = "Mozilla/5.0 (Linux; Android 6.0.1; MI 4W Build/MMB29M; wv) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/51.0.2704.81 Mobile Safari/537.36";
    /**
     * Both timeouts are in milliseconds: 60 s to read, 20 s to connect.
     */
    private static final int READ_TIME_OUT = 60000;
    private static final int CONNECT_TIME_OUT = 20000;     // 握手超时时间
    static {
        // Sets the system property that lets HttpURLConnection accept restricted request headers
        // such as Host, which setRequestHeaders passes through from NetReq.heads; it runs once
        // when the class loads, before any connection.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * 取Http.GET请求
     */
    private NetResp get(NetReq req) throws IOException {
        HttpURLConnection conn;
        NetResp result;

        // All request properties are set inside openConnection before connect, since
        // HttpURLConnection rejects them once connected; GET and DELETE send no body, their params
        // being in the URL already.
        conn = openConnection(req);
        result = new NetResp();
        conn.connect();

        readContent(conn, result);
        return result;
    }

    private HttpURLConnection openConnection(final NetReq req)
            throws IOException {
        HttpURLConnection conn;
        String url;

        // GET and DELETE carry params in the query string via buildFullUrl; POST and PUT use the
        // bare url and send params in the body from post.
        if ((req.method == NetReq.METHOD_GET)
                ||
                (req.method == NetReq.METHOD_DELETE)) {
            url = req.buildFullUrl();
        } else {
            url = req.url;
        }

        URL reqUrl = new URL(url);
        // Any url whose scheme is https is treated as HTTPS. Redirects are not
        // followed, so the Host header and SNI set up here are not carried to another host.
        if ("https".equalsIgnoreCase(reqUrl.getProtocol())) {
            // The factory keeps this connection so it can read the Host request property when the
            // TLS socket is layered on.
            conn = (HttpsURLConnection) reqUrl.openConnection();
            ((HttpsURLConnection) conn).setInstanceFollowRedirects(false);
            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    new SniSSLSocketFactory(((HttpsURLConnection) conn)));
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                // req.getHost parses the url given to NetReq's constructor, so the certificate is
                // checked against that host even after req.url was rewritten.
                public boolean verify(String hostname, SSLSession session) {
                    // Default behaviour, checked against the original request host
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(req.getHost(), session);
                }
            });

        } else {
            conn = (HttpURLConnection) reqUrl.openConnection();
        }

        setDefaultHeader(req, conn);
        return conn;
    }

    /**
     * 取Http.POST请求
     */
    private NetResp post(NetReq req) throws IOException {
        HttpURLConnection conn = openConnection(req);
        OutputStream outputStream = null;
        NetResp result = new NetResp();
        byte[] content = null;

        conn.setDoInput(true);
        conn.setDoOutput(true);

        try {
            // The gzip path needs both body text and the flag; otherwise body text wins over
            // params, e.g. an empty body with params {a=1} sends the 3 bytes of a=1. With both
            // empty, no body is written and no Content-Length set.
            if (req.body.hashContent() && req.body.isCompress) {
                content = req.gzipContentBytes(req.body.content);
            } else {
                String CONTENT = req.body.hashContent()
                        ? req.body.content : req.getParamsStr();

                if (!Utils.isEmpty(CONTENT)) {
                    content = CONTENT.getBytes();
                }
            }

            if (content != null) {
                // Set before connect because request properties cannot change once connected.
                conn.setRequestProperty("Content-Length", String.valueOf(content.length));
            }
            conn.connect();
            if (content != null) {
                outputStream = conn.getOutputStream();
                outputStream.write(content);
                outputStream.flush();
            }

            readContent(conn, result);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return result;
    }

    /**
     * 获取响应状态码 响应Header
     * 解析响应包体值
     */
    private void readContent(HttpURLConnection conn, NetResp resp) throws IOException {
        InputStream in = null;

        try {
            resp.status = conn.getResponseCode();
            resp.heads = conn.getHeaderFields();

            // Only a 200 reads the body; any other status, other 2xx codes included, leaves
            // resp.content null.
            if (resp.status == HttpURLConnection.HTTP_OK) {
                String encoding = conn.getContentEncoding();

                // A gzip-encoded response is unwrapped here whenever Content-Encoding contains
                // gzip anywhere in its value.
                if ((encoding != null) && encoding.contains("gzip")) {
                    in = new GZIPInputStream(conn.getInputStream());
                } else {
                    in = conn.getInputStream();
                }

                resp.content = stringFromInputStream(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * 设置HttpConnector通用
     */
    private void setDefaultHeader(NetReq req, HttpURLConnection conn)
            throws ProtocolException {
        // Only POST gets a Content-Type: octet-stream with Content-Encoding gzip for a compressed
        // body, form-urlencoded otherwise. PUT sets just the method, and any other value leaves
        // the connection's default method.
        switch (req.method) {
            case NetReq.METHOD_GET: {
                conn.setRequestMethod("GET");
            }
            break;
            case NetReq.METHOD_DELETE: {
                conn.setRequestMethod("DELETE");
            }
            break;
            case NetReq.METHOD_POST: {
                conn.setRequestMethod("POST");

                String contentType = null;
                // Uses the same test as post so the declared encoding matches the bytes actually
                // written.
                if (req.body.hashContent() && req.body.isCompress) {
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    contentType = "application/octet-stream";
                } else {
                    contentType = "application/x-www-form-urlencoded";
                }

                conn.setRequestProperty("Content-Type", contentType);
            }
            break;
            case NetReq.METHOD_PUT: {
                conn.setRequestMethod("PUT");
            }
            break;
        }
        conn.setConnectTimeout(CONNECT_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("User-Agent", DEF_AGENT);

        // Custom heads go last, so a key such as Content-Type or User-Agent set on the request
        // replaces the default above.
        setRequestHeaders(req, conn);
    }

    private void setRequestHeaders(NetReq req, HttpURLConnection conn) {
        if (Utils.isEmpty(req.heads))
            return;
        Set<Map.Entry<String, String>> set = req.heads.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            conn.setRequestProperty(entry.getKey(), entry.getValue());

        }
    }

    /**
     * Reads the whole stream as text in the platform default charset, 4096 chars at a time until
     * read returns -1, then closes the reader, which also closes the given stream.
     */
    private String stringFromInputStream(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder(128);

        char[] bufValue = new char[4096];

        try {
            int numRead;
            while ((numRead = br.read(bufValue, 0, bufValue.length)) > 0) {
                sb.append(bufValue, 0, numRead);
            }
        } finally {
            br.close();
        }

        return sb.toString();
    }

    /**
     * A request whose url is empty fails with NullPointerException before anything opens; method
     * values other than the four constants fall back to get.
     */
    public NetResp doReq(NetReq req) throws IOException {
        if (!req.isAvailable()) {
            throw new NullPointerException("req url must not be null");
        }

        NetResp resp = null;
        switch (req.method) {
            case NetReq.METHOD_GET:
            case NetReq.METHOD_DELETE: {
                resp = get(req);
            }
            break;
            case NetReq.METHOD_POST:
            case NetReq.METHOD_PUT: {
                resp = post(req);
            }
            break;
            default: {
                resp = get(req);
            }
            break;
        }

        return resp;
    }

    /**
     * Uses a plain connection without the default headers or timeouts and returns its Date header
     * in milliseconds since the epoch, or 0 when absent; the connection is disconnected even if
     * connect throws.
     */
    public long getWebsiteDatetime(String webUrl) throws IOException {
        HttpURLConnection conn = null;
        URL url;
        long dateL = 0;
        try {
            url = new URL(webUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            dateL = conn.getDate();

        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return dateL;
    }

    // Opens SSL sockets with SNI set to the request's Host header.
    class SniSSLSocketFactory extends SSLSocketFactory {
        private HttpsURLConnection mConn;

        public SniSSLSocketFactory(HttpsURLConnection https) {
            mConn = https;
        }

        /**
         * Keeps protocols not starting with SSL; from SSLv3, TLSv1, TLSv1.2 it keeps TLSv1 and
         * TLSv1.2.
         */
        private String[] tlsProtocols(String[] protocols) {
            List<String> list = new ArrayList<String>();
            for (String p : protocols) {
                if (!p.startsWith("SSL")) {
                    list.add(p);
                }
            }
            return list.toArray(new String[list.size()]);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                                   boolean autoClose) throws IOException {
            // Extract host from HTTP request header
            String peerHost = mConn.getRequestProperty("Host");
            // Falls back to the host HttpsURLConnection passed in when no Host property was set,
            // e.g. when NetWorker skipped domain translation.
            if (peerHost == null) {
                peerHost = host;
            }
            Log.i("ContentValues", "customized createSocket host is: " + peerHost);

            // Re-use the InetAddress from already existing connection
            InetAddress address = s.getInetAddress();
            // The old socket's remote address is kept so the new TLS socket dials the same peer;
            // the old socket is closed only when autoClose hands it over.
            if (autoClose) {
                // We don't need the already existing socket any longer
                s.close();
            }

            // Create an SSL Socket connected to the host
            SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
                    .getDefault(0);
            // A fresh TLS socket to that address and port replaces the layered one, limited to TLS
            // protocols before the handshake.
            SSLSocket ssl = (SSLSocket) factory.createSocket(address, port);
            ssl.setEnabledProtocols(tlsProtocols(ssl.getSupportedProtocols()));

            // Set SNI Host parameter to support Virtual Host configurations
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Log.i("ContentValues", "Setting SNI hostname");
                factory.setHostname(ssl, peerHost);
            } else {
                Log.d("ContentValues",
                        "No documented SNI support on Android < 4.2, trying with reflection");
                try {
                    java.lang.reflect.Method setHostnameMethod = ssl.getClass()
                            .getMethod("setHostname", String.class);
                    setHostnameMethod.invoke(ssl, peerHost);
                } catch (Exception e) {
                    Log.w("ContentValues", "SNI not useable", e);
                }
            }

            // Verify that the certificate matches the peer host
            SSLSession session = ssl.getSession();
            // getSession runs the handshake if it has not happened yet, so the certificate checked
            // belongs to the server just reached; a mismatch with peerHost aborts with
            // SSLPeerUnverifiedException.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
                    peerHost, session)) {
                throw new SSLPeerUnverifiedException(
                        "Cannot verify hostname: " + peerHost);
            }

            Log.i("ContentValues", "Established " + session.getProtocol()
                    + " connection with " + session.getPeerHost() + " using "
                    + session.getCipherSuite());

            return ssl;
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            // Nothing to do here

            return null;
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            // Nothing to do here

            return null;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            // Nothing to do here

            return null;
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost, int localPort) throws IOException,
                UnknownHostException {
            // Nothing to do here

            return null;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Nothing to do here

            return null;
        }

    }

}
