/*
 * Wraps a YunException and carries a numeric code and a result string, which override the base
 * getCode and getResult.
 */
package cn.norvavio.yunkit.exception;

public class KfcException extends YunException {

    private final YunException mYunException;
    private int mCode;
    private String mResult;
    private int mUCode;


    public KfcException(int code, String result, int uCode, YunException yunException) {
        super(yunException);
        mYunException = yunException;
        mCode = code;
        mResult = result;
        mUCode = uCode;
    }

    /**
     * Sets neither code nor result, so getCode reports zero and getResult reports null.
     */
    public KfcException(YunException yunException) {
        super(yunException);
        mYunException = yunException;
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public String getResult() {
        return mResult;
    }


}
