package localcloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the local cloud stand-in (see LocalCloudServer): the answer to one request.
 */
public final class Reply {
    /** The note server's code for "not signed in". */
    public static final int NOT_SIGNED_IN = -2010;

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JsonElement json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with an empty JSON object. */
    public static Reply ok() {
        return json(new JsonObject());
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /**
     * A failure as the app's clients read it: {errorCode, errorMsg}, and {result} for the account
     * API clients that read that (ParamYunApi).
     */
    public static Reply error(int status, int code, String message) {
        JsonObject obj = new JsonObject();
        obj.addProperty("errorCode", code);
        obj.addProperty("errorMsg", message);
        obj.addProperty("result", message);
        Reply reply = json(obj);
        return new Reply(status, reply.contentType, reply.body);
    }

    public static Reply notSignedIn() {
        return error(401, NOT_SIGNED_IN, "userNotLogin");
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
