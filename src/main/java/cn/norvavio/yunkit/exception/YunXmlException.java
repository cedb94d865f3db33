/*
 * Represents an XML error reply, keeping the raw text as the result and no JSON body.
 */
package cn.norvavio.yunkit.exception;

import app.stub.StubStatus;

public class YunXmlException extends YunResultException {
    public YunXmlException(String result, String reason, int errCode) {
        super(result, reason, errCode, null);
    }

    @Override
    public boolean isEmptyResult() {
        // When disconnected this returns false whatever the text; otherwise a null or zero-length
        // result counts as empty.
        if (!StubStatus.getInstance().isConnected()) {
            return false;
        }
        String content = getResult();
        return (content == null || content.length() == 0);
    }
}
