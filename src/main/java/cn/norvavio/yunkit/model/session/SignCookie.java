/*
 * Signs a request with session cookie credentials instead of a key pair.
 */
package cn.norvavio.yunkit.model.session;

import http.GroupMenuDialog;
import http.MigrationResultHandler;

import token.TokenGenerator;

public class SignCookie extends SignKeyPair {
    private final Session mSession;

    public SignCookie(Session session) {
        super("", "");
        this.mSession = session;
    }

    @Override
    public void sign(MigrationResultHandler migrationResultHandler, GroupMenuDialog groupMenuDialog, String str) {
        prepareRequest(migrationResultHandler);
        // Without a session, only prepareRequest runs and no cookie or CSRF header is added.
        if (this.mSession != null) {
            // A fresh token is made on every call and sent with the same value both as the csrf
            // cookie and as the X-CSRFToken header.
            String csrfToken = TokenGenerator.generate();
            migrationResultHandler.addHeader("Cookie", "wps_sid=" + this.mSession.getWpsSid() + ";csrf=" + csrfToken);
            migrationResultHandler.addHeader("X-CSRFToken", csrfToken);
        }
    }
}
