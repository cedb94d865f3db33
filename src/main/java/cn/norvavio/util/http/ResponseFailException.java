/*
 * A checked exception, so callers must catch or declare it, built either from a message or from
 * the failure that caused it.
 */
package cn.norvavio.util.http;

/**
 * A request that did not complete: the transport failed or the reply could not be read.
 */
public class ResponseFailException extends Exception {

    public ResponseFailException(String message) {
        super(message);
    }

    public ResponseFailException(Throwable cause) {
        super(cause);
    }
}
