/*
 * Wraps a YunException with a numeric code, reported by getCode, and a message; both are fixed at
 * construction.
 */
package cn.norvavio.yunkit.exception;

public class PlusException extends YunException {

    private final YunException mYunException;
    private final int mCode;
    private final String mMsg;


    public PlusException(int code, String msg, YunException yunException) {
        super(yunException);
        mYunException = yunException;
        mCode = code;
        mMsg = msg;
    }


    @Override
    public int getCode() {
        return mCode;
    }
}
