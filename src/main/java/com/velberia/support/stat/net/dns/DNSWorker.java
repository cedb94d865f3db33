/*
 * Swaps a URL's host for the configured IP only when DNS caching is on and both the IP and the URL
 * are non-empty; every other case, including a URL that cannot be parsed, returns the input
 * unchanged.
 */
package com.velberia.support.stat.net.dns;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.Utils;

import java.net.URL;

/**
 * Puts the IP address the server named (dnsParseIp) in place of the host of a URL, when DNS
 * caching is on; otherwise the URL stays as it is.
 */
public class DNSWorker {
    private static final DNSWorker INSTANCE = new DNSWorker();

    private DNSWorker() {
    }

    public static DNSWorker getInstance() {
        return INSTANCE;
    }

    public String transUrlDomain(String url) {
        if (!FrequentAgent.useDNSCache || Utils.isEmpty(FrequentAgent.mDnsParseIp) || Utils.isEmpty(url)) {
            return url;
        }
        try {
            String host = new URL(url).getHost();
            return url.replaceFirst(java.util.regex.Pattern.quote(host), FrequentAgent.mDnsParseIp);
        } catch (Exception e) {
            return url;
        }
    }
}
