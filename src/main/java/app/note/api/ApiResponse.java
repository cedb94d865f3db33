/*
 * Carries a server reply as an application code, a message and a typed payload, where code 0 means
 * success. One constructor derives the code from an HTTP status and parsed JSON body; the other
 * takes code and message directly.
 */
package app.note.api;

import cn.norvavio.util.json.JsonObjectWrapper;

public class ApiResponse<T> {
    public final int code;
    public final String message;
    public final T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public ApiResponse(int code, JsonObjectWrapper data, T payload) {
        this.data = payload;
        String msg = null;
        // Any status outside 200–299, e.g. 404, takes errorCode and errorMsg from the body. With
        // no body the code is -7. A 2xx status always yields code 0 and a null message.
        if (code < 200 || code >= 300) {
            if (data != null) {
                data.remove("responseTime");
                this.code = data.getInt("errorCode");
                msg = data.getString("errorMsg");
            } else {
                this.code = -7;
                msg = "note server unknown error";
            }
        } else {
            if (data != null) {
                data.remove("responseTime");
            }
            this.code = 0;
        }
        this.message = msg;
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
        this.data = null;
    }
}
