package localcloud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the local cloud stand-in (see LocalCloudServer): the sessions the account server handed
 * out, token -> user id. Every area finds the signed-in user through it.
 */
public final class Sessions {
    private final Map<String, String> users = new HashMap<>();

    /** Opens a session for the user and returns its token (wps_sid). */
    public synchronized String open(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        users.put(token, userId);
        return token;
    }

    public synchronized String userOf(String token) {
        return token == null ? null : users.get(token);
    }

    public synchronized void close(String token) {
        users.remove(token);
    }
}
