/*
 * Resolves a host name into a list of candidate addresses for three fixed hosts, each backed by a
 * pool kept in a static field and built lazily. getHosts builds a pool on first use or after it
 * has emptied, then asks it for up to count entries. reportSuccess and reportError feed request
 * outcomes back so the pool can reorder its entries. Each refresh tries, in order, an unexpired
 * record from a file cache, a freshly fetched record (which is then cached), the lists of a shared
 * fetched result, and finally built-in defaults. All public methods are synchronized on the class,
 * so building a pool and using it never interleave.
 */
package dns.cache;

import app.account.AccountConfig;
import app.stub.StubStatus;
import app.util2.FileUtils;
import cn.norvavio.yunkit.exception.YunException;
import dns.cache.IpPool.DefaultIpPool;
import dns.cache.IpPool.RemoteIpPool;
import dns.cache.IpPool.TtlIpPool;
import dns.cache.ProxyPool.DefaultProxyPool;
import dns.cache.ProxyPool.RemoteProxyPool;
import dns.cache.ProxyPool.TtlProxyPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DnsCache {
    /**
     * Pool for "relay.example"; null until first needed, and rebuilt once its timer has cleared
     * it.
     */
    private static ProxyPool proxyPool;
    /**
     * Pool for "files.example", built and rebuilt the same way as the relay pool.
     */
    private static IpPool qingPool;
    /**
     * Pool for "auth.example", built and rebuilt the same way as the relay pool.
     */
    private static IpPool accountPool;

    static {
        new HashMap<String, String>();
    }

    /**
     * 把一个url肯能的ip列表返回
     */
    public static synchronized List<String> getHosts(String url, int count) {
        // With accounts disabled no pool is consulted, and the host itself is the only candidate.
        if (!AccountConfig.getInstance().enabled) {
            return Arrays.asList(url);
        }
        if ("files.example".equals(url)) {
            // The isEmpty check also catches a pool whose timer has fired and cleared it, so an
            // expired pool is rebuilt on the next call.
            if (qingPool == null || qingPool.isEmpty()) {
                refreshQingPool();
            }
            // The flag is true when the mode equals "WIFI", ignoring case; it makes the pool pick
            // from its active list, otherwise from its backup list.
            return qingPool.getIps(url, count, "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if ("auth.example".equals(url)) {
            if (accountPool == null || accountPool.isEmpty()) {
                refreshAccountPool();
            }
            return accountPool.getIps(url, count, "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if ("relay.example".equals(url)) {
            // When the flag is off, the relay host yields an empty list rather than itself.
            if (FeatureFlags.getInstance().isEnabled("relay.example")) {
                if (proxyPool == null || proxyPool.isEmpty()) {
                    refreshProxyPool();
                }
                return proxyPool.getProxies(url, count);
            } else
                return new ArrayList<String>();
        }
        // Any other host is returned unchanged as its single candidate.
        return Arrays.asList(url);
    }

    /**
     * The first usable source wins. A record's ip field holds addresses separated by ";", so "a;b"
     * gives a pool of those two plus the domain itself.
     */
    public synchronized static void refreshAccountPool() {
        DnsRecord record = readCache("auth.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            // Here record.ttl is the seconds remaining, as computed by readCache, and it becomes
            // the pool's expiry delay.
            accountPool = new TtlIpPool("auth.example", Arrays.asList(record.ip.split(";")),
                                        record.ttl);
            return;
        }
        record = DnsClient.fetchRecord("auth.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            accountPool = new TtlIpPool("auth.example", Arrays.asList(record.ip.split(";")),
                                        record.ttl);
            // The cache is written after the pool is built, because writeCache overwrites
            // record.ttl with an absolute time in milliseconds.
            writeCache("auth.example", record);
            return;
        }
        // Only the result's ips list is used, and it carries no TTL, so this pool lives for a day.
        DnsResult result = DnsClient.fetchResult();
        if (result != null && result.ips != null && result.ips.size() > 0) {
            accountPool = new RemoteIpPool("auth.example", result.ips);
            return;
        }
        accountPool = new DefaultIpPool("auth.example");
    }

    /**
     * Same fallback order as refreshAccountPool, applied to "files.example".
     */
    public synchronized static void refreshQingPool() {
        DnsRecord record = readCache("files.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            qingPool = new TtlIpPool("files.example", Arrays.asList(record.ip.split(";")), record.ttl);
            return;
        }
        record = DnsClient.fetchRecord("files.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            qingPool = new TtlIpPool("files.example", Arrays.asList(record.ip.split(";")), record.ttl);
            writeCache("files.example", record);
            return;
        }
        DnsResult result = DnsClient.fetchResult();
        if (result != null && result.ips != null && result.ips.size() > 0) {
            qingPool = new RemoteIpPool("files.example", result.ips);
            return;
        }
        qingPool = new DefaultIpPool("files.example");
    }

    /**
     * Stores the record as one JSON line in a file named after the key. Any exception is
     * swallowed, so a failed write only means the next refresh fetches again.
     */
    private static void writeCache(String key, DnsRecord ttlValue) {
        try {
            File file = null;
            if (AccountConfig.getInstance().token != null) {
                File dir = new File(AccountConfig.getInstance().token);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The token value is used as a directory path, which is created first if it is
                // missing.
                file = new File(AccountConfig.getInstance().token, key);
            } else {
                file = new File(System.getProperty("java.io.tmpdir"), key);
            }
            // Turns relative seconds into an absolute expiry in milliseconds, e.g. ttl 600 written
            // at time T becomes T + 600000. This changes the caller's record.
            ttlValue.ttl = ttlValue.ttl * 1000 + System.currentTimeMillis();

            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),
                                                               "UTF-8");
            PrintWriter pwrite = new PrintWriter(writer);
            pwrite.println(ttlValue.toString());
            pwrite.close();
        } catch (Exception exp) {
        }
    }

    /**
     * Returns null for a file that is missing, empty, unparsable or expired; a returned record's
     * ttl is the whole seconds left.
     */
    private static DnsRecord readCache(String key) {
        try {
            File file = null;
            if (AccountConfig.getInstance().token != null) {
                file = new File(AccountConfig.getInstance().token, key);
            } else {
                file = new File(System.getProperty("java.io.tmpdir"), key);
            }
            // File.length is 0 for a file that does not exist, so this also covers the first run.
            if (file.length() > 0) {
                String content = FileUtils.readText(file.getPath());
                DnsRecord ttlValue = DnsRecord.fromJson(content);
                if (ttlValue != null && ttlValue.ip != null) {
                    // For example, a stored expiry of T + 600000 read at T + 60000 gives 540.
                    // Under a second left truncates to 0 and counts as expired.
                    ttlValue.ttl = (ttlValue.ttl - System.currentTimeMillis()) / 1000;
                    if (ttlValue.ttl > 0) {
                        return ttlValue;
                    }
                }
            }
        } catch (Exception exp) {
        }
        return null;
    }

    /**
     * 上一次成功请求是哪个ip
     */
    public static synchronized void reportSuccess(final String url, String ip) {
        // If the matching pool has not been built yet, the report is dropped.
        if (qingPool != null && "files.example".equals(url)) {
            qingPool.reportSuccess(url, ip,
                                   "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if (accountPool != null && "auth.example".equals(url)) {
            accountPool.reportSuccess(url, ip,
                                      "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if (proxyPool != null && "relay.example".equals(url)) {
            proxyPool.reportSuccess(url, ip);
        }
    }

    /**
     * 上一次请求出现了哪个错误
     */
    public static synchronized void reportError(String url, String ip, YunException exp) {
        if (!exp.i()) {
            return;
        }

        if (qingPool != null && "files.example".equals(url)) {
            qingPool.reportError(url, ip, exp,
                                 "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if (accountPool != null && "auth.example".equals(url)) {
            accountPool.reportError(url, ip, exp,
                                    "WIFI".equalsIgnoreCase(StubStatus.getInstance().getMode()));
        } else if (proxyPool != null && "relay.example".equals(url)) {
            proxyPool.reportError(url, ip, exp);
        }
    }

    private synchronized static void refreshProxyPool() {
        // The relay record is cached under the key "relaydns.example" but fetched by the name
        // "relay.example".
        DnsRecord record = readCache("relaydns.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            proxyPool = new TtlProxyPool(Arrays.asList(record.ip.split(";")), record.ttl);
            return;
        }
        record = DnsClient.fetchRecord("relay.example");
        if (record != null && record.ip != null && record.ip.length() > 0) {
            proxyPool = new TtlProxyPool(Arrays.asList(record.ip.split(";")), record.ttl);
            writeCache("relaydns.example", record);
            return;
        }
        DnsResult result = DnsClient.fetchResult();
        if (result != null && result.proxies != null && result.proxies.size() > 0) {
            // Falls back to the proxies list of the shared result when that list is non-empty.
            proxyPool = new RemoteProxyPool(result.proxies);
            return;
        }

        // Reached only when the cache, the fetch and the shared result all give nothing usable.
        proxyPool = new DefaultProxyPool();
    }
}
