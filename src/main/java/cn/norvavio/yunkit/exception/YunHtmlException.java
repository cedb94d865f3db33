/*
 * Represents an HTML error reply, passing a null result and null JSON body to YunResultException.
 */
package cn.norvavio.yunkit.exception;

import app.stub.StubStatus;

public class YunHtmlException extends YunResultException {
    public YunHtmlException(String reason, int errCode) {
        super(null, reason, errCode, null);
    }

    @Override
    public boolean isEmptyResult() {
        // When disconnected, the result never counts as empty. When connected, the null result
        // passed up makes this true.
        if (!StubStatus.getInstance().isConnected()) {
            return false;
        }
        String content = getResult();
        return (content == null || content.length() == 0);
    }
}
