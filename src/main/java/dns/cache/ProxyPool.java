/*
 * Keeps one ordered list of proxy entries for "relay.example". A reported success moves an entry
 * to the front and an error moves it to the back. Subclasses fill the list and call init, which
 * shuffles it and starts a timer via schedule3. When the timer fires, reset clears the list and
 * DnsCache builds a new pool. getProxies returns front entries plus the list's last entry, so the
 * entry at the back is offered too.
 */
package dns.cache;

import cn.norvavio.yunkit.exception.YunException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProxyPool {
    protected List<String> proxies = new LinkedList<String>();
    protected Timer timer;

    /**
     * 从列表中取出前count-1个，最后一个用列表末尾的代理
     */
    private synchronized List<String> pickProxies(List<String> proxies, int count) {
        // For example, [a, b, c, d] with count 3 gives [a, b] plus d. Three entries with count 5
        // gives [a, b, c], with c listed once.
        List<String> ret = new ArrayList<String>();
        ret.addAll(proxies.subList(0,
                                   Math.max(0, Math.min(count, proxies.size()) - 1)));
        if (proxies.size() > 1 && count > 1) {
            ret.add(proxies.get(proxies.size() - 1));
        }

        return ret;
    }

    /**
     * 调整该ip的优先级
     */
    private synchronized void moveToFront(List<String> proxies, String ip, boolean succ) {
        if (proxies == null || proxies.size() == 0 || ip == null) {
            return;
        }
        // Callers check membership first, so this only moves an existing entry.
        proxies.remove(ip);
        if (succ) {
            proxies.add(0, ip);
        } else {
            proxies.add(ip);
        }
    }

    /**
     * 代理域名时按优先级取count个代理，否则直接返回该host
     */
    public synchronized List<String> getProxies(String host, int count) {
        // The host is compared with a fixed name, not a stored domain.
        if ("relay.example".equals(host)) {
            return pickProxies(proxies, count);
        } else {
            return Arrays.asList(host);
        }
    }

    protected abstract void schedule3();

    /**
     * 把该host最近一次请求成功的ip调整到第一，下一次请求会选中
     */
    public synchronized void reportSuccess(String host, String ip) {
        if (!"relay.example".equals(host)) {
            return;
        }
        if (proxies.contains(ip)) {
            moveToFront(proxies, ip, true);
        }
    }

    /**
     * 上一次请求出现了哪个错误
     */
    public synchronized void reportError(String host, String ip, YunException exp) {
        if (!"relay.example".equals(host)) {
            return;
        }

        if (proxies.contains(ip)) {
            /**
             * 先不管什么错误，都把该ip移到最后，保证下一次优先用其他ip
             */
            moveToFront(proxies, ip, false);
        }
    }

    synchronized void reset() {
        proxies.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shuffled once here; after that, order changes only through reports.
     */
    protected void init() {
        Collections.shuffle(proxies);
        schedule3();
    }

    public synchronized boolean isEmpty() {
        return proxies.size() == 0;
    }

    public static class TtlProxyPool extends ProxyPool {
        /**
         * Seconds; schedule3 multiplies it by 1000 to get the delay.
         */
        long ttl;

        public TtlProxyPool(List<String> proxies, long ttl) {
            for (String proxy : proxies) {
                // Entries without ":" are dropped. A record with none gives an empty pool, which
                // DnsCache rebuilds on the next getHosts call.
                if (proxy.contains(":")) {
                    this.proxies.add(proxy);
                }
            }
            this.ttl = ttl;
            super.init();
        }

        @Override
        protected void schedule3() {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reset();
                }
            }, this.ttl * 1000);
        }
    }

    public static class RemoteProxyPool extends ProxyPool {
        public RemoteProxyPool(List<String> proxies) {
            // Copied without filtering, since DnsResult already kept only entries containing ":".
            this.proxies.addAll(proxies);
            super.init();
        }

        @Override
        protected void schedule3() {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reset();
                }
            }, 1000 * 3600 * 24);
        }
    }

    public static class DefaultProxyPool extends ProxyPool {
        /**
         * Fixed fallback proxies, used when no cache, fetch or result yields any.
         */
        private static final String[] defaultProxies = { "203.0.113.11:37070",
                                                        "203.0.113.12:37070",
                                                        "203.0.113.13:37070",
                                                        "203.0.113.14:37070",
                                                        "203.0.113.15:37070",
                                                        "203.0.113.16:37070", };

        public DefaultProxyPool() {
            this.proxies.addAll(Arrays.asList(defaultProxies));
            super.init();
        }

        @Override
        protected void schedule3() {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reset();
                }
            }, 1000 * 3600 * 24);
        }
    }
}
