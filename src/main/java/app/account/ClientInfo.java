/*
 * Carries the device id and product id fixed at construction. It reads the OS version and the
 * default locale fresh from the platform on each call, so a locale change shows up on the next
 * call.
 */
package app.account;

import android.os.Build;

import java.util.Locale;

/**
 * The client as the account requests' User-Agent describes it.
 */
public class ClientInfo {
    private final String deviceId;
    private final String productId;

    public ClientInfo(String deviceId, String productId) {
        this.deviceId = deviceId;
        this.productId = productId;
    }

    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getLanguage2() {
        // Locale.toString gives forms such as en_US, not a bare two-letter code.
        return Locale.getDefault().toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getProductId() {
        return productId;
    }
}
