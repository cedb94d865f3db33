/*
 * A single-method interface, so a lambda can serve as the handler of any one asynchronous result.
 */
package cn.norvavio.note.base;

/**
 * One result handed back from an asynchronous call.
 */
public interface Callback<T> {
    void onResult(T result);
}
