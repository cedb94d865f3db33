package localcloud;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the rest of the vendor's account server (sign-in service; part of
 * LocalCloudServer, next to AccountHandler): the web login's session exchange, nickname,
 * avatar upload and the website sign-in address of a platform. A code is exchanged for a session
 * only when a test issued it for an account ({@link #issueCode}); a third-party token is refused,
 * since no platform signs anybody in here.
 */
public class AccountSessionHandler implements LocalCloudServer.Area {
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    /** A one-time code that the login page would hand to the app for this account. */
    public synchronized String issueCode(String account) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, account);
        return code;
    }

    private synchronized String takeCode(String code) {
        return codes.remove(code);
    }

    /** The stored avatar upload of this name, or null. */
    public synchronized byte[] avatar(String name) {
        return avatars.get(name);
    }

    private static JsonObject session(LocalCloudServer server, String account) {
        JsonObject session = new JsonObject();
        session.addProperty("accessid", "local");
        session.addProperty("secretkey", "local");
        session.addProperty("wps_sid", server.sessions().open(account));
        session.addProperty("userid", account);
        return session;
    }

    @Override
    public void install(LocalCloudServer server) {
        LocalCloudServer.Route exchange = call -> {
            String account = takeCode(call.path.substring("/api/session/exchange/".length()));
            if (account == null) {
                return Reply.error(403, -1, "InvalidCode");
            }
            return Reply.json(session(server, account));
        };
        // POST from AccountApi, GET from the web login's SessionExchangeApi.
        server.route("POST", "/api/session/exchange/*", exchange);
        server.route("GET", "/api/session/exchange/*", exchange);
        server.route("POST", "/api/v3/app/oauth/verify", call -> Reply.error(403, -1, "OAuthNotSupported"));
        server.route("GET", "/api/v3/oauth/url", call -> {
            JsonObject url = new JsonObject();
            url.addProperty("url", server.getBaseUrl() + "/oauth/login?" + call.query);
            return Reply.json(url);
        });
        server.route("GET", "/oauth/login", call -> Reply.bytes(200, "text/html; charset=utf-8",
                "<html><body>sign-in page</body></html>".getBytes("UTF-8")));
        server.route("PUT", "/api/v3/mine/nickname", call -> {
            UserSpace user = call.user();
            if (user == null) {
                return Reply.notSignedIn();
            }
            user.get(AccountProfile.class, AccountProfile::new).nickname = call.string("nickname");
            return Reply.ok();
        });
        server.route("POST", "/api/v3/avatar/uploadtoken", call -> {
            if (call.user() == null) {
                return Reply.notSignedIn();
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", issueCode(call.userId()));
            return Reply.json(token);
        });
        server.route("POST", "/api/v3/avatar/upload", call -> {
            String name = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                avatars.put(name, call.body);
            }
            JsonObject url = new JsonObject();
            url.addProperty("url", server.getBaseUrl() + "/avatar/" + name);
            return Reply.json(url);
        });
        server.route("GET", "/avatar/*", call -> {
            byte[] data = avatar(call.path.substring("/avatar/".length()));
            return data == null ? Reply.error(404, -1, "NotFound") : Reply.bytes(200, "application/octet-stream", data);
        });
        server.route("POST", "/api/v3/avatar", call -> {
            UserSpace user = call.user();
            if (user == null) {
                return Reply.notSignedIn();
            }
            String url = call.string("url");
            user.get(AccountProfile.class, AccountProfile::new).pic = url;
            JsonObject pic = new JsonObject();
            pic.addProperty("pic", url);
            return Reply.json(pic);
        });
    }
}
