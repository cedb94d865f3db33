/*
 * Builds and runs one HTTP call on a single HttpClient shared by all instances, then describes it
 * for logs. A caller sets the url (inherited from UrlHolder) and picks the method with get, post,
 * put or delete, which creates the underlying request. The caller may then add headers and calls
 * execute. execute copies the headers and url onto that request, follows 301 and 302 responses
 * itself, and wraps the final response in an HttpResult. The redirect chain and final status stay
 * on the instance, so describe and getLogTag can report them afterwards, with credential headers
 * partly masked.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import app.util2.HttpUtils;

public final class HttpRequest extends UrlHolder{

    /**
     * Headers to send, keyed by exact name; execute copies them onto the request, so entries added
     * after the method is chosen still go out. The methods that take a body also store
     * Content-Type here.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Null until get, post, put or delete runs; execute needs it set, and cancel and describe act
     * on whichever request was made last.
     */
    private HttpRequestBase request = null;
    /**
     * Timeouts in milliseconds, applied to the request's params in execute; ten seconds each by
     * default.
     */
    private int connectTimeout = 10 * 1000;
    private int socketTimeout = 10 * 1000;
    /**
     * Status of the final response; stays 0 until execute returns.
     */
    private int statusCode = 0;
    /**
     * Static, so every HttpRequest shares one client and its settings, including any default proxy
     * that hasProxy checks.
     */
    private static HttpClient client = HttpClientFactory.create();
    private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    /**
     * Time of construction formatted by df as HH:mm:ss, used only in the log tag.
     */
    private final String startTime = df.format(new Date(System.currentTimeMillis()));
    /**
     * Each redirect target execute recorded, in order, as absolute URL strings.
     */
    private final ArrayList<String> redirectUrls = new ArrayList<String>();

    /**
     * 将数组形式的Header转化为map形式的Header
     */
    private Map<String, String> toHeaderMap(Header[] header) {
        // A later header with the same name overwrites an earlier one, and keys keep the server's
        // casing, so lookups in this map are case-sensitive.
        Map<String, String> map = new HashMap<String, String>();
        for (Header h : header) {
            map.put(h.getName(), h.getValue());
        }
        return map;

    }

    /**
     * Renders headers as {name=value, ...}; with hideSid, WPS-Sid and Authorization values get
     * five characters replaced by asterisks. Any exception, such as a null value under one of
     * those names, yields a fixed placeholder instead.
     */
    private String headersToString(boolean hideSid) {
        try {
            if (this.headers == null || this.headers.isEmpty()) {
                return "{}";
            }
            StringBuilder sb = new StringBuilder(this.headers.size() * 28);
            sb.append('{');
            for (Iterator<Map.Entry<String, String>> iterator = this.headers.entrySet().iterator(); iterator
                    .hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                Object key = entry.getKey();
                sb.append(key).append('=');
                Object value = entry.getValue();
                if (hideSid && "WPS-Sid".equalsIgnoreCase(key.toString())) {
                    String ss = value.toString();
                    if (ss.length() >= 15) {
                        // Masks the five characters just before the last ten: a 20-character value
                        // keeps indexes 0-4 and 10-19, with 5-9 masked. A value shorter than 15 is
                        // shown unchanged.
                        int start = ss.length() - 10 - 5;
                        int end = ss.length() - 10;
                        ss = ss.substring(0, start) + "*****" + ss.substring(end);
                    }
                    sb.append(ss);
                } else {
                    if (hideSid && "Authorization".equalsIgnoreCase(key.toString())) {
                        String ss = value.toString();
                        // Masks the five characters ending ten before the last colon: with the
                        // colon at index 30, ix is 20 and indexes 15-19 become asterisks. Without
                        // a colon ix is -11, and when ix is 5 or less the value is shown as is.
                        int ix = ss.lastIndexOf(":") - 10;
                        if (ix > 5) {
                            int start = ix - 5;
                            ss = ss.substring(0, start) + "*****" + ss.substring(ix);
                        }
                        sb.append(ss);
                    } else {
                        sb.append(value);
                    }
                }
                if (iterator.hasNext()) {
                    sb.append(',').append(' ');
                }
            }

            sb.append('}');
            return sb.toString();
        } catch (Exception e) {
            return "{unknown Exception}";
        }

    }

    public static boolean hasProxy() {
        return client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null;
    }

    public HttpRequest delete(RequestBody2 body) {
        // DELETE is built on the entity-enclosing base because HttpClient's own HttpDelete cannot
        // carry a body.
        this.request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return HttpDelete.METHOD_NAME;
            }
        };
        this.request.setURI(URI.create(url));
        // Content-Type is set only for a caller's body; with null, the entity of an empty
        // RequestBody2, the bytes {}, goes out without that header.
        if (body != null) {
            this.headers.put("Content-Type", body.getContentType().toString());
        }
        ((HttpEntityEnclosingRequestBase) this.request).setEntity((body == null ? new RequestBody2() : body).toHttpEntity());
        return this;
    }

    public String describe(boolean sensitive) {
        return describe(sensitive, true);
    }

    /**
     * Returns an empty string when no method was chosen. With sensitive, it adds headers, the
     * value stored under the exact key cookie and, for entity requests, the body. The redirect
     * chain and status line are added whether or not sensitive is set.
     */
    public String describe(boolean sensitive, boolean hideSid) {
        StringBuilder sb = new StringBuilder();
        if (this.request != null) {
            if (sensitive) {
                sb.append(String.format(Locale.US, "additional headers: %s\n", this.headersToString(hideSid)));
                sb.append(String.format(Locale.US,
                        "additional cookies: %s\n",
                        this.headers.get("cookie")));

                if (this.request instanceof HttpEntityEnclosingRequestBase) {
                    HttpEntity entity = ((HttpEntityEnclosingRequestBase) this.request).getEntity();
                    if (entity != null) {
                        sb.append("body content type: ");
                        Header hher = entity.getContentType();
                        if (hher != null) {
                            sb.append(hher.getValue());
                        }
                        sb.append('\n');
                        sb.append("body: ");
                        long contentLength = entity.getContentLength();
                        String erforxp = "<not repeatable>";
                        // The body is read only if the entity is repeatable and its length is 1 to
                        // 24576 bytes; an unknown length (-1) or zero skips it.
                        if (entity.isRepeatable()
                                && 0 < contentLength
                                && contentLength <= 24576L) {
                            try {
                                String content = HttpUtils.entityToString(entity, "utf-8");
                                // The body must parse as a JSON object, otherwise the exception
                                // text is printed; only a top-level password key is removed.
                                JSONObject obj = new JSONObject(content);
                                if (obj.has("password")) {
                                    obj.remove("password");
                                }
                                sb.append(obj.toString());
                            } catch (Exception e) {
                                erforxp = "<get body content exception !>";
                                sb.append(erforxp);
                            }
                        } else {
                            sb.append(erforxp);
                        }
                        sb.append('\n');
                    }
                }
            }
            if (!this.redirectUrls.isEmpty()) {
                sb.append("redirect urls:");
                int size = this.redirectUrls.size();
                for (int i = 0; i < size; i++) {
                    sb.append(this.redirectUrls.get(i));
                    if (i < size - 1) {
                        sb.append("->");
                    }
                }
                sb.append('\n');
            }
            // Reports statusCode, which is 0 before execute.
            sb.append(String.format("http status line: %d\n", this.statusCode));
        }
        return sb.toString();
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }


    /**
     * super.setHost rewrites the host inside the inherited url; setUrl then stores that same
     * value.
     */
    @Override
    public void setHost(String host) {
        super.setHost(host);
        setUrl(url);
    }


    /**
     * A null body sends the default {} entity without adding a Content-Type header.
     */
    public HttpRequest post(RequestBody2 body) {
        this.request = new HttpPost(url);
        if (body != null) {
            this.headers.put("Content-Type", body.getContentType().toString());
        }

        ((HttpEntityEnclosingRequestBase) this.request).setEntity((body == null ? new RequestBody2() : body).toHttpEntity());

        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Does nothing before a method is chosen.
     */
    public void cancel() {
        if (this.request != null) {
            this.request.abort();
        }
    }

    public HttpRequest delete() {
        this.request = new HttpDelete(this.url);
        return this;
    }

    public HttpRequest put(RequestBody2 body) {
        this.request = new HttpPut(url);
        if (body != null) {
            this.headers.put("Content-Type", body.getContentType().toString());
        }
        ((HttpEntityEnclosingRequestBase) this.request).setEntity((body == null ? new RequestBody2() : body).toHttpEntity());
        return this;
    }

    public boolean hasHeader(String key) {
        return headers.containsKey(key);
    }

    /**
     * Only stores the string; execute parses it with URI.create, which throws there if it is not a
     * valid URI.
     */
    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * execute 该方法以同步方式执行
     */
    public HttpResult execute() throws IOException {

        // Headers are set rather than added, so each name carries one value and replaces any the
        // request already had.
        for (String headerName : this.headers.keySet()) {
            request.setHeader(headerName, headers.get(headerName));
        }
        this.request.setURI(URI.create(this.url));

        // Timeouts go into this request's own params, so they apply to this call and not to the
        // shared client.
        HttpParams httpParam = this.request.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParam, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParam, socketTimeout);
        HttpResponse response = null;
        // Redirect budget: after five redirects have been followed, a sixth 301 or 302 ends the
        // loop; its target is still recorded and set as the URI, but that 3xx response becomes the
        // result.
        int executeTimes = 5;
        /* ----------- 此部分主要用于支持重定向 --------------- */
        do {
            response = client.execute(this.request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 301 and 302 are followed; any other status, including other 3xx codes, ends the
            // loop.
            if (HttpStatus.SC_MOVED_TEMPORARILY != statusCode
                    && HttpStatus.SC_MOVED_PERMANENTLY != statusCode) {
                break;
            }
            Map<String, String> mapHeader = toHeaderMap(response.getAllHeaders());
            // Only the spellings Location and location are tried, because toHeaderMap keeps the
            // server's casing.
            String http = mapHeader.get("Location");
            if (http == null) {
                http = mapHeader.get("location");
            }
            // A Location that is not an absolute URL is resolved against the current request's
            // url.
            try {
                new URL(http);
            } catch (MalformedURLException e) {
                URL url = new URL(this.request.getURI().toURL(), http);
                http = url.toString();
            }
            URL target = new URL(http);
            URI current = this.request.getURI();
            // Credential headers are dropped when the target's host or scheme differs, so they are
            // not sent to the new target; the headers map itself keeps them.
            if (!target.getHost().equalsIgnoreCase(current.getHost())
                    || !target.getProtocol().equalsIgnoreCase(current.getScheme())) {
                removeCredentialHeaders();
            }
            this.request.setURI(URI.create(http));
            this.redirectUrls.add(http);
            if (--executeTimes < 0) {
                break;
            }
            // The redirect body is consumed so its connection is released before the next call on
            // the shared client.
            HttpEntity previous = response.getEntity();
            if (previous != null) {
                previous.consumeContent();
            }

        } while (true);

        /* --------------- 重定向处理完毕 --------------- */
        HttpResult result = new HttpResult(response);
        this.statusCode = result.getStatusCode2();
        return result;
    }

    public HttpRequest get() {
        this.request = new HttpGet(this.url);
        return this;
    }

    private void removeCredentialHeaders() {
        this.request.removeHeaders("WPS-Sid");
        this.request.removeHeaders("Authorization");
        this.request.removeHeaders("Cookie");
    }

    /**
     * Bracketed url, method and creation time; the method shows as null before one is chosen.
     */
    public String getLogTag() {
        return String.format(
                "[%s]_[%s]_[%s]",
                getUrl(),
                request != null ? request.getMethod() : "null",
                startTime);
    }

    /**
     * Keeps scheme and host only, dropping any port and path; returns null for a url that does not
     * parse.
     */
    public String getOrigin() {
        try {
            URL url = new URL(this.url);
            return url.getProtocol() + "://" + url.getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

}
