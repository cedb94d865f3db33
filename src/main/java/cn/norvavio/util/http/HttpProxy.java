/*
 * Sends JSON requests through one shared OkHttpClient and wraps each reply in a ResponseProxy,
 * which reads and closes the body before returning. Each method logs its target through AppLogger,
 * copies the given headers onto a Request.Builder, attaches the PostBody serialized to JSON where
 * a body is sent, and runs the call synchronously. Network failures surface as IOException from
 * execute; non-2xx statuses do not throw and must be checked on the returned ResponseProxy.
 */
package cn.norvavio.util.http;

import app.log.AppLogger;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All methods are sync and execute on current thread.
 */
public class HttpProxy {
    /**
     * One client is shared by every call, so its connection pool is reused across requests; the
     * static block below gives it a 10-second connect timeout.
     */
    private static OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * The content type for every request body here; its charset matches the UTF-8 that
     * RequestBody.create uses to encode the string.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static ResponseProxy post(String fullUrl, PostBody postBody) throws IOException {
        // The full JSON body is logged along with the URL.
        AppLogger.getInstance().logAccess(fullUrl, postBody.toString());

        RequestBody body = RequestBody.create(JSON, postBody.toString());
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

    public static ResponseProxy post(String fullUrl, Map<String, String> headers, PostBody postBody) throws IOException {
        // headers must be non-null here; an empty map falls back to the two-argument post.
        if (headers.isEmpty()) {
            return post(fullUrl, postBody);
        }

        AppLogger.getInstance().logAccess(fullUrl, postBody.toString());

        Request.Builder builder = new Request.Builder();
        for(String key: headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }
        RequestBody body = RequestBody.create(JSON, postBody.toString());
        Request request = builder
                .url(fullUrl)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

    public static ResponseProxy put(String fullUrl, Map<String, String> headers, PostBody postBody) throws IOException {
        if (headers.isEmpty()) {
            return post(fullUrl, postBody);
        }

        AppLogger.getInstance().logAccess(fullUrl, postBody.toString());

        Request.Builder builder = new Request.Builder();
        for (String key : headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }
        RequestBody body = RequestBody.create(JSON, postBody.toString());
        Request request = builder
                .url(fullUrl)
                .put(body)
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

    /**
     * headers maybe nullable.
     */
    public static ResponseProxy patch(String fullUrl, Map<String, String> headers, PostBody postBody) throws IOException {
        AppLogger.getInstance().logAccess(fullUrl, postBody.toString());

        RequestBody body = RequestBody.create(JSON, postBody.toString());
        Request.Builder builder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for(String key: headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        Request request = builder
                .url(fullUrl)
                .patch(body)
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

    /**
     * 使用Delete请求 删除用户下的wps-sid
     */

    public static ResponseProxy deleteWpsSid(String host, String uri, Map<String, String> headers) throws IOException {
        // Logs host and path in place of a body. The request URL is the plain concatenation
        // host+uri, so exactly one of them must supply the joining slash.
        AppLogger.getInstance().logAccess(host, uri);
        Request.Builder builder = new Request.Builder();
        for(String key: headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }
        Request request = builder
                .url(host+uri)
                .delete()
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

    /**
     * headers is iterated directly, so it must be non-null; an empty map simply adds no headers.
     */
    public static ResponseProxy get(String fullUrl, Map<String, String> headers) throws IOException {
        AppLogger.getInstance().logAccess(fullUrl, "");

        Request.Builder builder = new Request.Builder();
        for(String key: headers.keySet()) {
            builder.addHeader(key, headers.get(key));
        }
        Request request = builder
                .url(fullUrl)
                .get()
                .build();
        Response response = client.newCall(request).execute();
        return new ResponseProxy(response);
    }

}
