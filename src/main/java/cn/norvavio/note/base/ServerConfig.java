/*
 * Resolves one base URL when the class loads and exposes it under every server constant, so all
 * regions and services point at the same address. A system property named baseUrl wins; otherwise
 * the value comes from the bundled server.properties. ThemeKeys adds a helper that builds per-user
 * storage keys.
 */
package cn.norvavio.note.base;

import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses of the app, China and other regions. They come from the setting
 * server.properties that ships with the app, or a system property of the same name.
 */
public class ServerConfig {
    /**
     * Read once during static initialisation, before the constants below copy it.
     */
    private static final String BASE_URL = readBaseUrl();

    public static final String noteServer = BASE_URL;
    public static final String noteServerEn = BASE_URL;
    public static final String accountServer = BASE_URL;
    public static final String accountServerEn = BASE_URL;
    public static final String s3RedirectServer = BASE_URL;
    public static final String s3RedirectServerEn = BASE_URL;
    public static final String CN_SERVER_HOST = BASE_URL;
    public static final String reportServer = BASE_URL;
    public static final String reportServerEn = BASE_URL;
    public static final String reportServerTest = BASE_URL;

    private static String readBaseUrl() {
        // A system property of the same name overrides the setting (the tests' free port).
        String url = System.getProperty("baseUrl");
        if (url != null && !url.isEmpty()) {
            return url;
        }
        Properties properties = new Properties();
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("server.properties")) {
            properties.load(in);
        } catch (Exception e) {
            // A missing resource makes getResourceAsStream return null and load throw, so the
            // class fails to initialise with this exception.
            throw new IllegalStateException("server.properties missing", e);
        }
        // Null when the file has no baseUrl key, and every constant is then null too.
        return properties.getProperty("baseUrl");
    }

    public static class ThemeKeys {
        /**
         * Shared-storage key of the active theme of a user.
         */
        public static String getActiveKey(String userId) {
            // For user id "42" this gives active_theme_42; a null id gives active_theme_null.
            return "active_theme_" + userId;
        }
    }
}
