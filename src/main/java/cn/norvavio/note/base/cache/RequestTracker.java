/*
 * Deduplicates attachment downloads by file name and tracks their outcome. The first request for a
 * name starts NoteService2.syncAttachment2, and later requests for the same name only queue their
 * callbacks. When the sync reports back, the pending and failed sets are updated at once. A
 * NotifyRunnable handed to EventCenter then delivers the result to every queued callback.
 * isPending and isFailed read those sets, so callers can check status without registering.
 */
package cn.norvavio.note.base.cache;

import android.text.TextUtils;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.eventcenter.EventCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestTracker {

    private static RequestTracker instance;
    /**
     * Names whose last finished sync reported false; a name leaves this set when it succeeds or is
     * requested again.
     */
    final Set<String> failedKeys = new HashSet<String>();
    /**
     * Names whose sync has started and has no result yet.
     */
    final Set<String> pendingKeys = new HashSet<String>();
    /**
     * Queued waiters per name. An entry exists from the first request until its result is
     * delivered, and that presence is what marks a request as in flight.
     */
    private final Map<String, List<Callback<Boolean>>> callbacks = new HashMap<String, List<Callback<Boolean>>>();

    private void addCallback(String key, Callback<Boolean> callback) {
        List<Callback<Boolean>> list = callbacks.get(key);
        synchronized (callbacks) {
            if (list == null) {
                list = new ArrayList<Callback<Boolean>>();
                callbacks.put(key, list);
            }
            list.add(callback);
        }
    }

    /**
     * The entry is removed, then every waiter for the key is notified once, so a later request for
     * the same key starts a fresh download.
     */
    private void notifyCallbacks(String key, Boolean b) {
        synchronized (callbacks) {
            List<Callback<Boolean>> list = callbacks.remove(key);
            if (list != null && list.size() > 0) {
                for (Callback<Boolean> callback : list) {
                    callback.onResult(b);
                }
            }
        }
    }

    public static RequestTracker getInstance() {
        if (instance == null) {
            instance = new RequestTracker();
        }
        return instance;
    }

    public void clear() {
        callbacks.clear();
    }

    public void request(String fileName, String noteId, String userId, Callback<Boolean> callback) {
        if (TextUtils.isEmpty(fileName)) return;

        // only the first caller for a key starts the request
        final boolean hasSameRequest = callbacks.containsKey(fileName);

        // The presence check has to run before addCallback, because afterwards the key would
        // always be present and no sync would start. E.g. with two calls for "a.amr", the first
        // sees no entry and starts the sync, and the second only adds its callback.
        addCallback(fileName, callback);

        if(!hasSameRequest) {
            pendingKeys.add(fileName);
            // A retried name stops reading as failed while its new sync runs.
            failedKeys.remove(fileName);
            NoteService2.syncAttachment2(userId, noteId, fileName, new RequestCallback(this, fileName));
        }
    }

    public boolean isFailed(String fileName) {
        return failedKeys.contains(fileName);
    }

    public boolean isPending(String fileName) {
        return pendingKeys.contains(fileName);
    }

    class RequestCallback implements Callback<Boolean> {

        final RequestTracker tracker;
        final String key;

        RequestCallback(RequestTracker tracker, String key) {
            this.tracker = tracker;
            this.key = key;
        }

        @Override
        public void onResult(Boolean b) {
            // The status sets change before the waiters are notified, so a waiter that checks
            // isPending or isFailed already sees the outcome.
            tracker.pendingKeys.remove(key);
            if (b) {
                tracker.failedKeys.remove(key);
            } else {
                tracker.failedKeys.add(key);
            }
            EventCenter.getInstance().post(new NotifyRunnable(this, b));
        }

        class NotifyRunnable implements Runnable {

            final RequestCallback callback;
            final Boolean value;

            NotifyRunnable(RequestCallback callback, Boolean value) {
                this.callback = callback;
                this.value = value;
            }

            @Override
            public void run() {
                callback.tracker.notifyCallbacks(callback.key, value);
            }
        }

    }

}
