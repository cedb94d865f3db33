/*
 * Runs one HttpRequest repeatedly, pointing it at each item from a Request2 source in turn. The
 * loop stops when doRequest succeeds, cancellation is seen, items run out, or a non-retryable
 * YunException occurs. Subclasses supply doRequest. The before and after hooks run around each
 * attempt.
 */
package app.request.task;

import cn.norvavio.yunkit.exception.YunCancelException;
import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.exception.YunRetryException;

import net.jalvovia.HttpRequest;

import app.logging.LoggerProvider;

public abstract class RetryExecutor<Data> {

    protected static final YunCancelException CANCEL_EXCEPTION = new YunCancelException("request canceled !");
    protected static final YunRetryException RETRY_EXCEPTION = new YunRetryException();

    protected CancelChecker cancelChecker;

    public RetryExecutor() {
    }

    public RetryExecutor(CancelChecker cancelChecker) {
        this.cancelChecker = cancelChecker;
    }

    protected abstract Data doRequest(HttpRequest request) throws YunException;

    /**
     * Only retries are logged, not the first attempt.
     */
    private void logRetry(int index, HttpRequest request) {
        if (index != 0) {
            String msg = String.format("retry this request %s, count: %d\n", request.getLogTag(), index);
            LoggerProvider.getLogger().log("" + msg);
        }
    }

    private boolean isCanceled() {
        return cancelChecker != null && cancelChecker.isCancelled();
    }

    public Data execute(Request2 requestBase, HttpRequest request) throws YunException {
        Request2.ItemSource iterator = requestBase.newIterator();

        int count = -1;
        YunException exception = null;
        Data data = null;

        // Cancellation is checked before each attempt, not during one.
        while (iterator.hasNext() && !isCanceled()) {
            iterator.write(request);
            // the first attempt uses a shorter socket timeout than the retries
            request.setSocketTimeout(++count >= 1 ? 20000 : 10000);
            try {
                logRetry(count, request);
                beforeAttempt(iterator, count);
                data = doRequest(request);
                requestBase.onItem(iterator);
                afterAttempt(iterator, count, null);
                return data;
            } catch (YunException e) {
                exception = e;
                requestBase.onItemError(iterator, e);
                afterAttempt(iterator, count, e);
                // When e.i() is false the loop stops at once and this exception is rethrown.
                if (!e.i()) {
                    break;
                }
            }
        }
        // The last failure is rethrown. If no attempt ran, for example with an empty source or
        // cancellation before the first try, a shared cancel or retry exception is thrown instead.
        if (exception != null) {
            throw exception;
        } else {
            throw isCanceled() ? CANCEL_EXCEPTION : RETRY_EXCEPTION;
        }
    }

    protected void beforeAttempt(Request2.ItemSource iterator, int count) {
        // This applies only to sources of type 8193, which UrlListRequest uses, and only on
        // retries.
        if (iterator.getType() == 8193 && count > 0) {
            isNumericId(iterator.current().toString());
        }
    }

    protected void afterAttempt(Request2.ItemSource iterator, int count, YunException e) {
        if (iterator.getType() == 8193 && count > 0) {
            isNumericId(iterator.current().toString());
        }
    }

    /**
     * Returns true only for strings of at least 7 characters that start and end with an ASCII
     * digit. For example "1234567" is true, while "123456" and "a234567" are false. Null counts as
     * empty.
     */
    protected boolean isNumericId(String s) {
        s = s == null ? "" : s;
        if (s.length() < 7) {
            return false;
        }
        int start = s.charAt(0);
        int end = s.charAt(s.length() - 1);
        return start >= 0x30 && start <= 0x39 && end >= 0x30 && end <= 0x39;
    }
}
