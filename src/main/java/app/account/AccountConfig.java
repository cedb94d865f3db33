/*
 * Keeps one process-wide instance holding the account server address and the access key pair that
 * AccountApi reads on every call. SdkConfig.applyJson sets the address. getClientInfo builds a
 * fresh ClientInfo from SdkConfig's device id and channel each time it is called.
 */
package app.account;

import app.config.SdkConfig;

/**
 * The account server's address and the app's access key pair for it.
 */
public class AccountConfig {
    private static final AccountConfig sInstance = new AccountConfig();

    private String accessId;
    private String accessKey;
    private String serverUrl;

    public static AccountConfig getInstance() {
        return sInstance;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        // Drops one trailing slash so that paths beginning with "/" join without doubling it:
        // "host/" becomes "host". A null address throws NullPointerException.
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    public ClientInfo getClientInfo() {
        return new ClientInfo(SdkConfig.getDeviceId(), SdkConfig.getAppChannel());
    }
}
