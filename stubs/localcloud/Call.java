package localcloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

/**
 * Part of the local cloud stand-in (see LocalCloudServer): one request as a handler sees it.
 */
public final class Call {
    public final LocalCloudServer server;
    public final String method;
    /** The raw path, e.g. /v3/notesvr/get/noteversion. */
    public final String path;
    /** The raw query, or null. */
    public final String query;
    public final byte[] body;
    private final HttpExchange exchange;
    private JsonObject json;

    Call(LocalCloudServer server, HttpExchange exchange, byte[] body) {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = exchange.getRequestURI().getRawQuery();
        this.body = body;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body as a JSON object; an empty object when it is blank or no object. */
    public JsonObject json() {
        if (json == null) {
            try {
                JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                json = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                json = new JsonObject();
            }
        }
        return json;
    }

    /** A string member of the body, or null. */
    public String string(String name) {
        JsonElement element = json().get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** A number member of the body, or {@code otherwise}. */
    public long number(String name, long otherwise) {
        JsonElement element = json().get(name);
        return element == null || element.isJsonNull() ? otherwise : element.getAsLong();
    }

    /** The session token: the body's "token", else the WPS-Sid header, else the wps_sid cookie. */
    public String token() {
        String token = string("token");
        if (token == null) {
            token = header("WPS-Sid");
        }
        if (token != null) {
            return token;
        }
        String cookie = header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("wps_sid=")) {
                    return part.substring("wps_sid=".length());
                }
            }
        }
        return null;
    }

    /** The signed-in user's id, or null when the token has no session. */
    public String userId() {
        return server.sessions().userOf(token());
    }

    /** The signed-in user's store, or null when the token has no session. */
    public UserSpace user() {
        String userId = userId();
        return userId == null ? null : server.user(userId);
    }
}
