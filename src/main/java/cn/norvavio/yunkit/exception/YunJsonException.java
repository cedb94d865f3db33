/*
 * Wraps a JSONException with a reason and, optionally, an error code.
 */
package cn.norvavio.yunkit.exception;

import org.json.JSONException;

public class YunJsonException extends YunException {

    private int errCode;

    public YunJsonException(String reason, int errCode, JSONException e) {
        super(reason, e);
        this.errCode = errCode;
    }

    /**
     * Leaves errCode at its default 0, so getCode returns 0 for this form.
     */
    public YunJsonException(String reason, JSONException e) {
        super(reason, e);
    }

    @Override
    public int getCode() {
        return errCode;
    }

}
