/*
 * Records the last API access time in epoch milliseconds under a fixed key; a read falls back to
 * the current time.
 */
package app.stats;

public class AccessTimeTracker {
    private static AccessTimeStore store = new AccessTimeStore();

    public static long getLastAccessTime() {
        return store.getLong("last_api_access_time", System.currentTimeMillis());
    }

    public static void recordAccessTime() {
        store.putLong("last_api_access_time", System.currentTimeMillis());
    }
}
