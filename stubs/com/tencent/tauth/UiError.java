package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's error value (com.tencent.tauth).
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
}
