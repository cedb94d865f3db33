package com.xiaomi.account.openauth;

import android.app.Activity;

/**
 * Stand-in for the Xiaomi account SDK's authorization (com.xiaomi.account.openauth, not served by
 * a registry). The authorization it starts reads as cancelled.
 */
public class XiaomiOAuthorize {

    /**
     * These setters drop their values; the SDK keeps them for the request.
     */
    public XiaomiOAuthorize setAppId(long appId) {
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        return new XiaomiOAuthFuture<>();
    }
}
