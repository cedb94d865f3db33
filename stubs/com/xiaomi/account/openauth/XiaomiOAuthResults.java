package com.xiaomi.account.openauth;

/**
 * Stand-in for the Xiaomi account SDK's token result (com.xiaomi.account.openauth).
 */
public class XiaomiOAuthResults {
    /**
     * Never set here, so both getters answer null.
     */
    private String accessToken;
    private String macKey;

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }
}
