package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK's single sign-on (com.sina.weibo.sdk). Weibo is not installed; an
 * authorization reads as cancelled.
 */
public class SsoHandler {
    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public boolean isWeiboAppInstalled() {
        return false;
    }

    /**
     * Calls onCancel at once instead of opening Weibo or its web login.
     */
    public void authorize(WeiboAuthListener listener) {
        listener.onCancel();
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
