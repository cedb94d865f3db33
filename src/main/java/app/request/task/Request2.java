/*
 * Base for a request that is tried against a sequence of items. newIterator supplies a fresh item
 * source, and onItem/onItemError are hooks called after each successful or failed attempt. The
 * type code is fixed at construction and exposed through getType.
 */
package app.request.task;

import cn.norvavio.yunkit.exception.YunException;

import net.jalvovia.HttpRequest;

public abstract class Request2 {

    private final int type;

    public Request2(int type) {
        this(type, 180000L);
    }

    public Request2(int type, long cacheTimeout) {
        this.type = type;
    }

    protected void onItem(ItemSource itemSource) {
    }

    protected void onItemError(ItemSource itemSource, YunException e) {
    }

    public abstract ItemSource newIterator();

    public final int getType() {
        return type;
    }

    abstract static class ItemSource<K> {
        private K current;

        protected abstract K next();

        public abstract boolean hasNext();

        /**
         * Advances first and stores the item, so current() returns exactly the item just applied
         * to the request.
         */
        public final void write(HttpRequest request) {
            current = next();
            emit(request, current);
        }

        protected abstract void emit(HttpRequest request, K current);

        protected abstract int getType();

        protected K current() {
            return current;
        }
    }
}
