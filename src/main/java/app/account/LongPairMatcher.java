/*
 * An implementation decides, at each progress report, whether the transfer continues.
 */
package app.account;

/**
 * Told the bytes done and the total while a body is sent; false cancels the transfer.
 */
public interface LongPairMatcher {
    boolean matches(long done, long total);
}
