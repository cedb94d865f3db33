/*
 * Base for the account API classes: builds each AccountRequest with the configured server URL and
 * a caller-supplied integer, for subclasses to extend.
 */
package cn.norvavio.yunkit.api.account;

import app.account.AccountConfig;
import app.account.request.ParamYunApi;
import app.account.request2.AccountRequest;

public class AccountApiBase extends ParamYunApi {

    protected AccountRequest createRequest(int needKeyPair) {
        return new AccountRequest(getUserAgent(), needKeyPair);
    }

    /**
     * Returns the server URL from the AccountConfig singleton, not a browser-style agent string.
     */
    protected String getUserAgent() {
        return AccountConfig.getInstance().getServerUrl();
    }
}
