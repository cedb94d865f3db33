/*
 * Lets SDK callers read any cloud error the same way without knowing its subclass. Unless a
 * subclass overrides them, the code is 0, the result is null, and the cancelled and empty-result
 * checks both give false.
 */
package cn.norvavio.yunkit.exception;

/**
 * Base of the cloud SDK's errors. Subclasses add the code, the server's result text and the
 * error name where they have them.
 */
public class YunException extends RuntimeException {

    public YunException(String reason) {
        super(reason);
    }

    public YunException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public YunException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return 0;
    }

    public String getResult() {
        return null;
    }

    public String getExceptionName() {
        // Uses the runtime class, so a subclass reports its own name without overriding this.
        return getClass().getSimpleName();
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isEmptyResult() {
        return false;
    }
}
