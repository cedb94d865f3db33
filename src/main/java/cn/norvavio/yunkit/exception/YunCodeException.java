/*
 * Carries a numeric error code with the reason; getCode returns whatever value the constructor
 * received.
 */
package cn.norvavio.yunkit.exception;

public class YunCodeException extends YunException {

    private int errCode;

    public YunCodeException(String reason, int errCode) {
        super(reason);
        this.errCode = errCode;
    }

    @Override
    public int getCode() {
        return errCode;
    }

}
