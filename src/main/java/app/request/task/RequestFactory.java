/*
 * Builds a UrlListRequest over the hosts DnsCache resolves for a URL's host. create uses parsing
 * type 6 and createSimple uses type 2.
 */
package app.request.task;

import dns.cache.DnsCache;

import net.jalvovia.UrlHolder;

import java.util.List;

public class RequestFactory {

    public static Request2 create(String url) {
        return createWith(url, 6);
    }

    public static Request2 createWith(String url, int parsingType) {
        String host = UrlHolder.extractHost(url);
        List<String> hosts = DnsCache.getHosts(host, parsingType);
        // The first resolved host is added once on its own and again as the head of the list. It
        // therefore gets two attempts in a row.
        return new UrlListRequest(host, hosts.get(0), hosts);
    }

    public static Request2 createSimple(String url) {
        return createWith(url, 2);
    }
}
