/*
 * Keeps the cloud-call settings in static fields that applyJson fills from the service's JSON and
 * that AccountConfig, VersionInfo and AppLogger read through the getters. applyJson also pushes
 * the note and account server addresses into the API classes, so it has to run before any call
 * needs them; until then the getters return null. reset prunes old files from the log folder, and
 * getServerUrl fetches the note server's security-config key once per session token and caches it.
 */
package app.config;

import app.account.AccountConfig;
import app.note.api.ApiResponse;
import app.note.api.NoteApi;
import app.note.api.model.NoteServerInfo;
import app.skin.api.SkinApi;

import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.json.JSONException;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the cloud calls, taken from the service's InitConfig JSON: the server addresses,
 * the log folder and the client's headers.
 */
public class SdkConfig {
    /**
     * Network logs older than this are deleted by reset().
     */
    private static final long LOG_KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Each setting is null until applyJson runs, and every later applyJson call overwrites all of
     * these.
     */
    private static String logFolder;
    private static String s3RedirectUrl;
    private static String appChannel;
    private static String appVersion;
    private static String deviceId;
    private static String deviceType;
    private static String deviceName;
    private static String xPlatform;
    private static String acceptLanguage;
    private static String xPlatformLanguage;
    /**
     * The note key of each session token, fetched once from the note server's security config.
     */
    private static final Map<String, String> sNoteKeys = new HashMap<>();

    /**
     * Server addresses are applied only when non-empty, so a later JSON without them keeps the
     * earlier ones, while every other setting is overwritten. A malformed string throws
     * JSONException from the wrapper constructor before anything changes.
     */
    public static void applyJson(String json) throws JSONException {
        JsonObjectWrapper obj = new JsonObjectWrapper(json);
        String noteServerUrl = obj.optString("noteServerUrl");
        if (!noteServerUrl.isEmpty()) {
            // The same note server address goes to both NoteApi classes and to SkinApi, so all
            // three point at one server.
            NoteApi.setBaseUrl(noteServerUrl);
            note.storage.NoteApi.setBaseUrl(noteServerUrl);
            SkinApi.setBaseUrl(noteServerUrl);
        }
        String accountServerUrl = obj.optString("accountServerUrl");
        if (!accountServerUrl.isEmpty()) {
            // AccountConfig strips one trailing slash from this address.
            AccountConfig.getInstance().setServerUrl(accountServerUrl);
        }
        s3RedirectUrl = obj.optString("s3RedirectUrl");
        logFolder = obj.optString("logFolder");
        appChannel = obj.optString("appchannel");
        appVersion = obj.optString("appversion");
        deviceId = obj.optString("Device-Id");
        deviceType = obj.optString("Device-Type");
        deviceName = obj.optString("Device-Name");
        xPlatform = obj.optString("X-Platform");
        acceptLanguage = obj.optString("Accept-Language");
        xPlatformLanguage = obj.optString("X-Platform-Language");
    }

    /**
     * Deletes network logs older than a week.
     */
    public static void reset() {
        // Without a configured folder there is nothing to prune. The same holds when listFiles
        // returns null because the path is missing or is not a folder.
        if (logFolder == null || logFolder.isEmpty()) {
            return;
        }
        File[] files = new File(logFolder).listFiles();
        if (files == null) {
            return;
        }
        // Example: at now = 1,000,000,000 ms the cutoff is 1,000,000,000 − 604,800,000 =
        // 395,200,000. Plain files modified before it are deleted, subfolders are left alone, and
        // a failed delete is ignored.
        long oldest = System.currentTimeMillis() - LOG_KEEP_MILLIS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    /**
     * The AES key of the notes of this session (the note server's security config), or null when
     * it cannot be had.
     */
    public static String getServerUrl(String token) {
        // The lock covers only the map reads and writes, not the network fetch. Concurrent first
        // calls for one token may each fetch, and the last put is kept.
        synchronized (sNoteKeys) {
            String key = sNoteKeys.get(token);
            if (key != null) {
                return key;
            }
        }
        try {
            ApiResponse<NoteServerInfo> response = NoteApi.getSecurityConfig(token);
            // A failed reply, missing data or a transport failure returns null and caches nothing,
            // so the next call tries again.
            if (!response.isSuccess() || response.data == null) {
                return null;
            }
            String key = response.data.getKey();
            synchronized (sNoteKeys) {
                sNoteKeys.put(token, key);
            }
            return key;
        } catch (ResponseFailException e) {
            return null;
        }
    }

    /**
     * The session token as the logs show it: only its first characters.
     */
    public static String getSessionToken(String token) {
        // Example: "abcdefgh" is shown as "abcdef***". Null and tokens of six characters or fewer
        // are returned as they are.
        if (token == null || token.length() <= 6) {
            return token;
        }
        return token.substring(0, 6) + "***";
    }

    public static String getLogFolder() {
        return logFolder;
    }

    public static String getS3RedirectUrl() {
        return s3RedirectUrl;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getAcceptLanguage() {
        return acceptLanguage;
    }

    public static String getXPlatform() {
        return xPlatform;
    }

    public static String getXPlatformLanguage() {
        return xPlatformLanguage;
    }
}
