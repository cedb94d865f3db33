/*
 * Passes through the app version that SdkConfig.applyJson read from its JSON.
 */
package app.account;

import app.config.SdkConfig;

/**
 * The app version the account requests name.
 */
public class VersionInfo {

    public static String getVersion() {
        return SdkConfig.getAppVersion();
    }
}
