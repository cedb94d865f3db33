/*
 * Wraps a caught exception as a YunException whose reported name is YunRSAException.
 */
package cn.norvavio.yunkit.exception;

public class YunRSAException extends YunException {

    public YunRSAException(Exception exception) {
        super(exception);
    }

    @Override
    public String getExceptionName() {
        return "YunRSAException";
    }
}
