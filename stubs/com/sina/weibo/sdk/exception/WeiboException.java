package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK's exception (com.sina.weibo.sdk).
 */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
