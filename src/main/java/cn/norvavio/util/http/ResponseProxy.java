/*
 * Captures an OkHttp response's status code and its full body text when constructed, then closes
 * the body, so callers read cached values and never touch the stream again.
 */
package cn.norvavio.util.http;

import com.squareup.okhttp.Response;

import java.io.IOException;

public class ResponseProxy {
    private int code;                                                   //http状态码
    private String bodyString;                                          //响应body, 已经主动设置了close

    public ResponseProxy(Response response) throws IOException {
        code = response.code();
        bodyString = response.body().string();
        response.body().close();
    }

    public int code() {
        return code;
    }

    public String getBodyString() {
        return bodyString;
    }

    public boolean isSuccessful() {
        // Example: 204 counts as success, while 304 does not.
        return code >= 200 && code < 300;
    }
}
