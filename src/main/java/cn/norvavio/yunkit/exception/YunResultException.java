/*
 * Holds the raw reply text, an error code and a parsed JSON body alongside the reason, exposed
 * through the getCode and getResult overrides.
 */
package cn.norvavio.yunkit.exception;

import org.json.JSONObject;

public class YunResultException extends YunException {

    /**
     * Returned by getResult and tested by the empty-result checks in YunHtmlException and
     * YunXmlException.
     */
    private String result;
    private int code;
    private JSONObject jsonObject;

    /**
     * Only the four-argument constructor sets code and jsonObject; the others leave them at 0 and
     * null.
     */
    public YunResultException(String result, String reason) {
        super(reason);
        this.result = result;
    }

    public YunResultException(String result, String reason, int code, JSONObject jsonObject) {
        super(reason);
        this.result = result;
        this.code = code;
        this.jsonObject = jsonObject;
    }

    public YunResultException(String result, String reason, Exception e) {
        super(reason, e);
        this.result = result;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getResult() {
        return result;
    }
}
