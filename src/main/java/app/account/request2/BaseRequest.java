/*
 * Collects a path, query parameters, headers and a JSON body for one HTTP call, then turns them
 * into a request. Callers chain appendPath, putQuery, putParam and putHeader, then call send().
 * send() builds the body, normalizes the path, builds the URL, signs the request and dispatches it
 * by the request type code. All of this builder state lives on the instance, so later appends add
 * to what is already there.
 */
package app.account.request2;

import net.jalvovia.HttpRequest;
import net.jalvovia.JsonBuilder;
import net.jalvovia.RequestBody2;
import net.jalvovia.UrlBuilder;

import cn.norvavio.yunkit.model.session.SignKeyPair;

import java.net.URLEncoder;

public class BaseRequest {

    /**
     * Stands in as the body passed to the signer when a request has no JSON params, so signing
     * always receives a body.
     */
    private static final RequestBody2 jsonMediaType = new RequestBody2("application/json; charset=utf-8", "");

    protected UrlBuilder urlBuilder;

    protected HttpRequest httpRequest;
    protected StringBuffer path;
    protected JsonBuilder params;

    protected SignKeyPair signer;

    private final int requestType;

    public BaseRequest(String url, SignKeyPair signer, int requestType) {
        urlBuilder = new UrlBuilder();
        urlBuilder.setBaseUrl(url);
        httpRequest = new HttpRequest();
        path = new StringBuffer();
        this.signer = signer;
        this.requestType = requestType;
        addDefaultHeaders();
    }

    /**
     * Collapses every run of slashes to one and drops a single trailing slash. For example "a//b/"
     * becomes "a/b/" after removing the slash at index 1, then becomes "a/b". As a second example,
     * "///" shrinks to "/" and then to "".
     */
    private void normalizePath(StringBuffer buf) {
        int index = buf.indexOf("//");
        while (index >= 0) {
            buf.deleteCharAt(index);
            index = buf.indexOf("//", index);
        }
        index = buf.length() > 0 ? buf.length() - 1 : -1;
        if (index >= 0 && buf.charAt(index) == '/') {
            buf.deleteCharAt(index);
        }
    }

    private void addDefaultHeaders() {
        httpRequest.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * Order matters here. The path must be on urlBuilder before toUrl and buildQuery. Signing runs
     * before dispatch so its headers are part of the sent request.
     */
    protected HttpRequest execute(RequestBody2 body) {
        normalizePath(path);

        urlBuilder.setPath(path.toString());
        String url = urlBuilder.toUrl();
        httpRequest.setUrl(url);
        signRequest(urlBuilder.buildQuery(), body);
        return dispatchByType(body);
    }

    protected RequestBody2 buildBody() {
        // The body is null unless putParam was called at least once.
        return params != null ? new RequestBody2(params) : null;
    }

    public BaseRequest appendPath(String appendPath) {
        path.append(appendPath);
        return this;
    }

    public BaseRequest putParam(String key, Object value) {
        synchronized (this) {
            // Creates the JSON params lazily on the first putParam call.
            if (params == null) {
                params = new JsonBuilder();
            }
        }
        params.put(key, value);
        return this;
    }

    public BaseRequest putHeader(String key, String value) {
        httpRequest.addHeader(key, value);
        return this;
    }

    public BaseRequest putQuery(String key, String value) {
        // Null values are skipped entirely. Non-null values are URL-encoded before being added to
        // the query.
        String encodedUrl = value != null ? URLEncoder.encode(value) : null;
        if (value != null) {
            urlBuilder.addParam(key, encodedUrl);
        }
        return this;
    }

    protected void signRequest(String query, RequestBody2 body) {
        signer.sign(httpRequest, body == null ? jsonMediaType : body, query);
    }

    public final HttpRequest send() {
        return execute(buildBody());
    }

    protected HttpRequest dispatchByType(RequestBody2 body) {
        HttpRequest request = httpRequest;
        // Codes are 0 GET, 1 POST, 2 PUT and 3 DELETE. DELETE sends a body only when one exists.
        // Any other code throws a RuntimeException.
        switch (requestType) {
            case 0: // GET
                request.get();
                break;
            case 1: // POST
                request.post(body);
                break;
            case 3: // DELETE
                if (body == null) {
                    request.delete();
                } else {
                    request.delete(body);
                }
                break;
            case 2: // PUT
                request.put(body);
                break;
            default:
                throw new RuntimeException("the request type illegal: " + requestType);
        }
        return request;
    }
}
