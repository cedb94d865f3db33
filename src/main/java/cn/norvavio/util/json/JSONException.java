/*
 * Unchecked, so callers may let it rise; the org.json error is kept as its cause.
 */
package cn.norvavio.util.json;

/**
 * Thrown when a JSON text cannot be read or a required member is missing or of another type.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
