/*
 * A request that tries a fixed list of hosts in order, setting each one as the HttpRequest's host
 * for its attempt. The outcome for each host is reported back to DnsCache under the url key. Every
 * newIterator call starts again from the first entry.
 */
package app.request.task;

import dns.cache.DnsCache;

import cn.norvavio.yunkit.exception.YunException;

import net.jalvovia.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UrlListRequest extends UrlRequestBase {

    private List<String> items = new ArrayList<>();

    /**
     * The given host goes first, followed by all backups. Duplicates are kept, so each repeated
     * host gets its own attempt.
     */
    UrlListRequest(String url, String host, List<String> backups) {
        super(url, 8193);
        items.add(host);
        items.addAll(backups);
    }

    UrlListRequest(String url, List<String> backups) {
        super(url, 8193);
        items.addAll(backups);
    }

    @Override
    public ItemSource newIterator() {
        return new ItemIterator(items.iterator());
    }

    @Override
    protected void onItem(ItemSource itemSource) {
        ItemIterator iterator = (ItemIterator) itemSource;
        // current() is the host set on the request for this attempt.
        DnsCache.reportSuccess(url, (String) iterator.current());
    }

    @Override
    protected void onItemError(ItemSource itemSource, YunException e) {
        ItemIterator iterator = (ItemIterator) itemSource;
        DnsCache.reportError(url, (String) iterator.current(), e);
    }

    private class ItemIterator extends ItemSource<String> {

        private Iterator<String> iterator;

        ItemIterator(Iterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        protected void emit(HttpRequest request, String current) {
            // Only the host changes between attempts. The path, query and headers stay as they
            // were.
            request.setHost(current);
        }

        @Override
        protected String next() {
            return iterator.next();
        }

        @Override
        protected int getType() {
            return UrlListRequest.this.getType();
        }
    }
}
