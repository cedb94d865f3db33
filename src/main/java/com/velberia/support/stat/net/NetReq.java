/*
 * Describes one HTTP request for NetCore: method constant, url, optional body, headers and params,
 * plus a flag telling NetWorker whether to rewrite the url's domain. innerUrl keeps the url given
 * to the constructor, so getHost and getPort still report the original host after NetWorker
 * replaces url. Params become the query string for GET and DELETE through buildFullUrl, and the
 * body for POST and PUT when no body text is set.
 */
package com.velberia.support.stat.net;

import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class NetReq {
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_PUT = 3;
    public static final int METHOD_DELETE = 4;

    public int method = METHOD_GET;    //req method
    public String url;                //req url
    public NetBody body = new NetBody();//req body
    public boolean transDomain = true;  //标识是否要做域名解析
    public HashMap<String, String> heads = null;
    public HashMap<String, String> params = null;
    /**
     * Set only in the constructor, unlike url, which NetWorker may overwrite.
     */
    private String innerUrl;

    public NetReq(String url) {
        this(url, METHOD_GET);
    }

    public NetReq(String url, int method) {
        super();
        this.method = method;
        this.url = url;
        this.innerUrl = url;
    }

    /**
     * Appends the params after the url. When the url already holds "?" (past index 0), the params
     * join the existing query string with "&", unless it already ends in "?" or "&".
     */
    public String buildFullUrl() {
        String baseUrl = url;
        String dataStr = getParamsStr();

        if (!Utils.isEmpty(dataStr)) {
            int fromwhereIdx = baseUrl.indexOf("?");
            if (fromwhereIdx > 0) {
                // 向已有的？结尾参数串接
                baseUrl += ((baseUrl.endsWith("?") || baseUrl.endsWith("&")) ? "" : "&") + dataStr;
            } else {
                baseUrl += ("?" + dataStr);
            }
        }

        return baseUrl;
    }

    public String getHost() {
        if (Utils.isEmpty(innerUrl)) {
            return "";
        }
        try {
            URL url = new URL(innerUrl);
            return url.getHost();
        } catch (MalformedURLException e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        }
        return "";
    }

    /**
     * Joins params as key=value pairs separated by &, counting entries so no & trails the last;
     * keys and values go in as stored, in HashMap order, e.g. {a=1, b=2} gives a=1&b=2 or b=2&a=1.
     * Empty or absent params give an empty string.
     */
    public String getParamsStr() {
        if (Utils.isEmpty(params))
            return "";

        StringBuilder sb = new StringBuilder(32);
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        int i = 0;

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            ++i;
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            if (i != params.size()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the port written in the original url, or -1 when it names none, is empty or does not
     * parse.
     */
    public int getPort() {
        if (Utils.isEmpty(innerUrl)) {
            return -1;
        }
        try {
            URL url = new URL(innerUrl);
            return url.getPort();
        } catch (MalformedURLException e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        }
        return -1;
    }

    /**
     * finish writes the gzip trailer before the buffer is copied, so the returned bytes are a
     * complete gzip stream; text is encoded in the platform default charset, and empty content
     * returns null.
     */
    public byte[] gzipContentBytes(String content) throws IOException {
        if (Utils.isEmpty(content)) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        GZIPOutputStream gos = null;

        try {
            baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);

            byte[] code = content.getBytes();
            gos.write(code, 0, code.length);
            gos.flush();
            gos.finish();

            return baos.toByteArray();
        } finally {
            if (baos != null)
                baos.close();
            if (gos != null)
                gos.close();
        }
    }

    public boolean isAvailable() {
        return !Utils.isEmpty(url);
    }

    public NetReq setBodyContent(String content) {
        body.setContent(content);
        return this;
    }

    public NetReq setGzipCompress(boolean compress) {
        body.setCompress(compress);
        return this;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value, and setParams
     * behaves the same for params.
     */
    public NetReq setHeads(String key, String value) {
        if (heads == null) {
            heads = new HashMap<>();
        }
        heads.put(key, value);
        return this;
    }

    public NetReq setParams(String key, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
        return this;
    }
}
