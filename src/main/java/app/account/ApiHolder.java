/*
 * Creates one account authorization API, one session-exchange API and one query API when the
 * holder is built. Every getter returns that same instance, so callers sharing a holder share
 * those API objects and their state.
 */
package app.account;

import cn.norvavio.yunkit.api.account.AccountAuthApi;
import cn.norvavio.yunkit.api.account.AccountQueryApi;
import cn.norvavio.yunkit.api.account.SessionExchangeApi;

/**
 * One instance of each account API that the web login uses.
 */
public class ApiHolder {
    private final AccountAuthApi tokenApi = new AccountAuthApi();
    private final SessionExchangeApi sessionApi = new SessionExchangeApi();
    private final AccountQueryApi queryApi = new AccountQueryApi();

    public AccountAuthApi getTokenApi() {
        return tokenApi;
    }

    public SessionExchangeApi getSessionApi() {
        return sessionApi;
    }

    public AccountQueryApi getQueryApi() {
        return queryApi;
    }
}
