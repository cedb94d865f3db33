package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK's app key holder (com.sina.weibo.sdk, not served by a registry).
 */
public class AuthInfo {
    /**
     * Discards every argument; the Weibo SDK stores them.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
