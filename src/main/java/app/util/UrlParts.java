/*
 * Splits a URL once, at its first '?', into an immutable pair; parse is the only way to build one.
 */
package app.util;

/**
 * A URL split at its '?' into the part before and the query.
 */
public class UrlParts {
    private final String baseUrl;
    private final String query;

    private UrlParts(String baseUrl, String query) {
        this.baseUrl = baseUrl;
        this.query = query;
    }

    public static UrlParts parse(String url) {
        int index = url.indexOf('?');
        // Without a '?' the query is null, while a trailing '?', as in a/b?, gives an empty query.
        if (index < 0) {
            return new UrlParts(url, null);
        }
        return new UrlParts(url.substring(0, index), url.substring(index + 1));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getQuery() {
        return query;
    }
}
