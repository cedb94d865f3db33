/*
 * Wraps a caught exception as a YunException whose reported name is YunAESException.
 */
package cn.norvavio.yunkit.exception;

public class YunAESException extends YunException {

    public YunAESException(Exception exception) {
        super(exception);
    }

    @Override
    public String getExceptionName() {
        return "YunAESException";
    }
}
