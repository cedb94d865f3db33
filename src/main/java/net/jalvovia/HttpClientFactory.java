/*
 * Builds a new Apache HttpClient on each call, with automatic redirect handling turned off so that
 * 301 and 302 replies reach the caller.
 */
package net.jalvovia;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Apache client of HttpRequest. Redirects are off: HttpRequest follows 301/302 itself.
 */
public class HttpClientFactory {

    public static HttpClient create() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        return client;
    }
}
