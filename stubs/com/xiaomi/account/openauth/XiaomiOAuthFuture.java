package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

/**
 * Stand-in for the Xiaomi account SDK's pending result (com.xiaomi.account.openauth): cancelled.
 */
public class XiaomiOAuthFuture<V> {

    public V getResult() throws OperationCanceledException, IOException {
        throw new OperationCanceledException();
    }
}
