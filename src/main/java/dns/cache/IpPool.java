/*
 * Keeps two ordered address lists for one domain: an active list used in WIFI mode and a backup
 * list otherwise. It reorders them from reported outcomes, moving an address to the front on
 * success and to the back on error. Subclasses fill both lists and then call init, which shuffles
 * each list, puts the domain itself at index 0 and starts a timer through schedule2. When the
 * timer fires, reset clears both lists, after which isEmpty is true and DnsCache builds a new
 * pool. Synchronized methods keep the timer thread and callers from interleaving.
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

public abstract class IpPool {
    protected List<String> activeIps = new LinkedList<String>();
    protected List<String> backupIps = new LinkedList<String>();
    /**
     * Overwritten by init, so this default only holds before init runs.
     */
    protected String domain = "files.example";
    protected Timer timer;

    /**
     * 从ips列表中取出前count个，若结果中没有lastIp（且多于一个），用它替换最后一个
     */
    private synchronized List<String> pickIps(List<String> ips, int count, String lastIp) {
        // For example, ips [a, b, d, c] with count 2 and lastIp d gives [a, d]. A count of 0 or
        // less gives an empty list, and a single pick is never replaced.
        List<String> ret = new ArrayList<String>();
        ret.addAll(ips.subList(0, Math.max(0, Math.min(count, ips.size()))));
        if (!ret.contains(lastIp) && ret.size() > 1) {
            ret.remove(ret.size() - 1);
            ret.add(lastIp);
        }

        return ret;
    }

    /**
     * 调整该ip的优先级
     */
    private synchronized void moveToFront(List<String> ips, String ip, boolean succ) {
        if (ips == null || ips.size() == 0 || ip == null) {
            return;
        }
        // Callers check membership first, so this only moves an entry already in the list.
        ips.remove(ip);
        if (succ) {
            ips.add(0, ip);
        } else {
            ips.add(ip);
        }
    }

    /**
     * 按网络类型选择列表，取count个，并保证域名本身在结果中；不是本域名则直接返回该host
     */
    public synchronized List<String> getIps(String host, int count, boolean wifi) {
        if (domain.equals(host)) {
            if (wifi) {
                // The host is passed as lastIp, so the domain name appears in every result of two
                // or more entries.
                return pickIps(activeIps, count, host);
            } else {
                return pickIps(backupIps, count, host);
            }
        } else {
            return Arrays.asList(host);
        }
    }

    /**
     * Called from init after the lists are filled, so any state it reads, such as ttl, must
     * already be set.
     */
    protected abstract void schedule2();

    protected void init(String domain) {
        this.domain = domain;
        // Shuffling happens before the domain is inserted, so the domain stays first while the
        // other addresses vary in order.
        Collections.shuffle(activeIps);
        activeIps.add(0, this.domain);
        Collections.shuffle(backupIps);
        backupIps.add(0, this.domain);
        schedule2();
    }

    public synchronized void reportError(String host, String ip, YunException exp, boolean wifi) {
        if (!this.domain.equals(host)) {
            return;
        }

        List<String> ips = null;
        // In WIFI mode an address absent from the active list falls through to the backup list;
        // outside WIFI the active list is never changed.
        if (wifi && activeIps.contains(ip)) {
            ips = activeIps;
        } else if (backupIps.contains(ip)) {
            ips = backupIps;
        } else {
            return;
        }

        /**
         * 先不管什么错误，都把该ip移到最后，保证下一次优先用其他ip
         */
        moveToFront(ips, ip, false);
    }

    /**
     * 把该host最近一次请求成功的ip调整到第一，下一次请求会选中
     */
    public synchronized void reportSuccess(String host, String ip, boolean wifi) {
        if (!this.domain.equals(host)) {
            return;
        }

        List<String> ips = null;
        if (wifi && activeIps.contains(ip)) {
            ips = activeIps;
        } else if (backupIps.contains(ip)) {
            ips = backupIps;
        } else {
            return;
        }

        moveToFront(ips, ip, true);
    }

    /**
     * Runs on the timer thread when the delay expires; cancel also ends that timer's thread.
     */
    synchronized void reset() {
        activeIps.clear();
        backupIps.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only the active list is checked, because both lists are filled and cleared together.
     */
    public synchronized boolean isEmpty() {
        return activeIps.size() == 0;
    }

    public static class TtlIpPool extends IpPool {
        /**
         * Seconds; schedule2 multiplies it by 1000 to get the delay.
         */
        long ttl;

        public TtlIpPool(String domain, List<String> ips, long ttl) {
            this.activeIps.addAll(ips);
            this.backupIps.addAll(ips);
            // 这赋值要放前面
            this.ttl = ttl;
            super.init(domain);
        }

        @Override
        protected void schedule2() {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reset();
                }
            }, this.ttl * 1000);
        }
    }

    public static class RemoteIpPool extends IpPool {
        public RemoteIpPool(String domain, List<String> ips) {
            this.activeIps.addAll(ips);
            this.backupIps.addAll(ips);
            super.init(domain);
        }

        @Override
        protected void schedule2() {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reset();
                }
            }, 1000 * 3600 * 24);
        }
    }

    public static class DefaultIpPool extends IpPool {
        /**
         * Fixed fallback addresses, used when no cache, fetch or result yields any.
         */
        private static final String[] defaultIps = { "203.0.113.1", "203.0.113.2",
                                                    "203.0.113.3", "203.0.113.4",
                                                    "203.0.113.5", "203.0.113.6" };

        public DefaultIpPool(String domain) {
            this.activeIps.addAll(Arrays.asList(defaultIps));
            this.backupIps.addAll(Arrays.asList(defaultIps));
            super.init(domain);
        }

        @Override
        protected void schedule2() {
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
