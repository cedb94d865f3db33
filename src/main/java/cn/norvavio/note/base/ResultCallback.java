/*
 * Callback with one method per outcome of an asynchronous call: the data, a success signal, or an
 * error code with its message.
 */
package cn.norvavio.note.base;

/**
 * Result of an asynchronous call: the data, then success or an error code with its message.
 */
public interface ResultCallback<T> {
    void onDeliverData(T data);

    void onSuccess();

    void onError(int code, String msg);
}
