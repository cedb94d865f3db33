/*
 * Holds one account call's outcome in three immutable public fields; a zero errorCode alone
 * decides success, whatever errorMsg or data hold.
 */
package app.sdk.api.account;

/**
 * Result of an account call: errorCode 0 with data, or the server's error code and message.
 */
public class ApiResponse<T> {
    public final int errorCode;
    public final String errorMsg;
    public final T data;

    public ApiResponse(int errorCode, String errorMsg, T data) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
