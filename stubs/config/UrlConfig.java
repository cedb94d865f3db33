package config;

/**
 * Stand-in for the vendor's URL configuration: the account web host for the session cookie. It
 * answers "", so the page falls back to the address the screen names.
 */
public class UrlConfig {
    public static String getCookieUrl() {
        return "";
    }
}
