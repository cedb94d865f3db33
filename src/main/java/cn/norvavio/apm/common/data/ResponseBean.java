/*
 * Generic server reply envelope: a status code, a message and a typed data payload.
 */
package cn.norvavio.apm.common.data;

import com.google.gson.annotations.Expose;

public class ResponseBean<T> {
    @Expose
    public int code;
    @Expose
    public String msg;
    @Expose
    public T data;
}
