/*
 * Adds a url field to Request2, used as the DnsCache key.
 */
package app.request.task;

public abstract class UrlRequestBase extends Request2 {

    protected String url;

    public UrlRequestBase(String url, int type) {
        super(type);
        this.url = url;
    }
}
