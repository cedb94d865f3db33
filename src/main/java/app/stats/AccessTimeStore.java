/*
 * Reads always return zero and ignore the default; writes keep nothing.
 */
package app.stats;

public class AccessTimeStore {
    public long getLong(String tag, long defaultTime) {
        return 0;
    }
    public void putLong(String key, long val) {

    }
}
