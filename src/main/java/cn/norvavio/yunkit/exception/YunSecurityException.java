/*
 * A YunException built from a plain message rather than from a wrapped cause.
 */
package cn.norvavio.yunkit.exception;

public class YunSecurityException extends YunException {

    public YunSecurityException(String msg) {
        super(msg);
    }

}
