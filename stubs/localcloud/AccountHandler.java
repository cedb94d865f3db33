package localcloud;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor's account server (sign-in service; part of LocalCloudServer). Only the
 * smallest part the sync needs: password sign-in to accounts a test added, the profile, the
 * session check and sign-out. Unknown accounts and wrong passwords are refused, so nobody is signed in unless a
 * test's own call sets it. The other account calls are in AccountSessionHandler.
 */
public class AccountHandler implements LocalCloudServer.Area {
    private final Map<String, String> passwords = new HashMap<>();

    /** Adds an account that can sign in; its user id is the account name. */
    public synchronized void addAccount(String account, String password) {
        passwords.put(account, password);
    }

    private synchronized boolean matches(String account, String password) {
        return account != null && password != null && password.equals(passwords.get(account));
    }

    @Override
    public void install(LocalCloudServer server) {
        server.route("POST", "/api/v3/app/login", call -> {
            String account = call.string("account");
            if (!matches(account, call.string("password"))) {
                // The codes the login page reads: -2002 wrong password, -2004 no such account.
                return passwords.containsKey(account) ? Reply.error(403, -2002, "WrongPassword")
                        : Reply.error(403, -2004, "UserNotExist");
            }
            JsonObject session = new JsonObject();
            session.addProperty("accessid", "local");
            session.addProperty("secretkey", "local");
            session.addProperty("wps_sid", server.sessions().open(account));
            session.addProperty("userid", account);
            return Reply.json(session);
        });
        server.route("GET", "/api/v3/mine", call -> {
            String userId = call.userId();
            if (userId == null) {
                return Reply.notSignedIn();
            }
            JsonObject user = new JsonObject();
            user.addProperty("userid", userId);
            AccountProfile profile = call.user().get(AccountProfile.class, AccountProfile::new);
            user.addProperty("nickname", profile.nickname != null ? profile.nickname : userId);
            user.addProperty("pic", profile.pic);
            return Reply.json(user);
        });
        server.route("DELETE", "/api/v3/session", call -> {
            server.sessions().close(call.token());
            return Reply.ok();
        });
        server.route("GET", "/api/v3/session", call -> {
            String userId = call.userId();
            if (userId == null) {
                return Reply.notSignedIn();
            }
            JsonObject summary = new JsonObject();
            summary.addProperty("accessid", "local");
            summary.addProperty("loginmode", "password");
            summary.addProperty("secretkey", "local");
            summary.addProperty("userid", userId);
            summary.addProperty("wps_sid", call.token());
            return Reply.json(summary);
        });
    }
}
