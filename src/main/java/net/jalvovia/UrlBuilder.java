/*
 * Assembles a URL from a base, an optional path and query parameters kept in insertion order.
 * toUrl drops one trailing slash from the base and appends buildQuery, which begins with a slash.
 * Names and values are appended as given, with no encoding.
 */
package net.jalvovia;

import java.util.ArrayList;
import java.util.List;

import app.util2.FormatUtils;

public class UrlBuilder {
    private String path;

    /**
     * Parallel lists kept in step by addParam; duplicate names are kept.
     */
    private List<String> paramNames  = new ArrayList<String>();
    private List<String> paramValues = new ArrayList<String>();
    private String       baseUrl;

    public UrlBuilder() {

    }

    public UrlBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public UrlBuilder addParam(String name, String value) {
        paramNames.add(name);
        paramValues.add(value);
        return this;
    }

    public String toUrl() {
        String base = baseUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.lastIndexOf("/"));
        }
        return base + buildQuery();
    }

    public UrlBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String buildQuery() {
        // With no path and no params nothing is appended; with params only, the result starts with
        // /?.
        if (FormatUtils.isEmpty(path) && paramNames.size() == 0) {
            return "";
        } else {
            String query = "/";
            if (path != null && !path.isEmpty()) {
                query += path.startsWith("/") ? path.substring(1) : path;
            }
            for (int i = 0; i < paramNames.size(); i++) {
                query += i == 0 ? "?" : "&";
                query += paramNames.get(i);
                query += "=";
                query += paramValues.get(i);
            }
            return query;
        }
    }
}
