/*
 * Adds a fixed set of device and app query parameters to account-site URLs opened in the login web
 * view. The device id is read from shared storage, or derived and stored on first use. The id
 * prefers the hardware serial, then ANDROID_ID, and otherwise a random UUID. Device name, platform
 * and a locale tag are added alongside it.
 */
package cn.norvavio.note.login;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.util.FileUtil;
import cn.norvavio.note.R;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

/**
 * Build login page url with parameters.
 */

public class LoginUrlBuilder {

    public static String buildLoginUrl(Context context, String url) {
        url = appendCommonParams(context, url,
                "YOUR_APP_ID", DisplayUtil.isPad(context));
        // A plain & is enough here because appendCommonParams always leaves a query string in
        // place.
        url = url + "&logintype=applogin";
        return url;
    }

    private static String appendCommonParams(Context context, String url,
                                             String appId, boolean isTablet) {
        // Uri.Builder percent-encodes each value, so device names containing spaces stay a single
        // parameter.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("appid", appId);
        builder.appendQueryParameter("device", isTablet ? "tablet" : "mobile");
        builder.appendQueryParameter("isandroidapp", "true");
        builder.appendQueryParameter("deviceid", getOrCreateDeviceId(context));
        builder.appendQueryParameter("devicename", getDeviceName());
        builder.appendQueryParameter("appname", "cn.norvavio.note");
        builder.appendQueryParameter("appversion", "1.8.9");
        builder.appendQueryParameter("platform", getPlatformName());
        builder.appendQueryParameter("platformlanguage", getLocaleTag(Locale.getDefault()));
        return builder.toString();
    }

    /**
     * The id is generated at most once per storage; later calls return the stored value, so it
     * stays fixed even when it came from a random UUID.
     */
    private static String getOrCreateDeviceId(Context context) {
        String deviceId = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
                .getStringValue(PersistentPublicKeys.DEVICE_ID, null);
        if (!FileUtil.isNullOrEmpty(deviceId)) {
            return deviceId;
        }
        //generate device id
        deviceId = generateDeviceId(context);
        PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
                .putStringValue(PersistentPublicKeys.DEVICE_ID, deviceId);
        return deviceId;
    }

    private static String generateDeviceId(Context context) {
        String serialNumber = getDeviceSerial();
        String androidId;
        // ANDROID_ID is used only when no serial can be read. An empty value or the one listed
        // value leaves the source null, which makes toUuid pick a random UUID.
        if (FileUtil.isNullOrEmpty(serialNumber)) {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (FileUtil.isNullOrEmpty(androidId) || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
                serialNumber = null; //doesn't use {e.g. 9774d56d682e549c}
            } else {
                serialNumber = androidId;
            }
        }
        return "UUID-" + toUuid(serialNumber);
    }

    /**
     * Reads Build.SERIAL through reflection. A value of "unknown", a null field value or any
     * exception gives null.
     */
    public static String getDeviceSerial() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Field field = Build.class.getDeclaredField("SERIAL");
                field.setAccessible(true);
                String serial = field.get(Build.class).toString();
                if (!"unknown".equals(serial)) {
                    return serial;
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Avoids repeating the maker: manufacturer Foo with model "foo x1" gives "foo x1", and with
     * model "X1" gives "Foo X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.getDefault()).startsWith(
                manufacturer.toLowerCase(Locale.getDefault()))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * A non-null source gives a name-based UUID from its UTF-8 bytes, so the same serial always
     * maps to the same id; null gives a random one. The result is upper-cased with a fixed locale.
     */
    private static String toUuid(String src) {
        UUID uuid;
        if (src != null) {
            try {
                uuid = UUID.nameUUIDFromBytes(src.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                uuid = UUID.randomUUID();
            }
        } else {
            uuid = UUID.randomUUID();
        }
        return uuid.toString().toUpperCase(Locale.US);
    }

    /**
     * Joins the mapped language and the country with a hyphen; for example, a default locale with
     * language iw and country IL yields he-IL.
     */
    private static String getLocaleTag(Locale locale) {
        String lang = locale.getLanguage();
        lang = mapLegacyLanguage(lang);
        String country;
        if (lang != null && (country = locale.getCountry()) != null) {
            return lang + "-" + country;
        } else {
            return lang;
        }
    }

    /**
     * Translates the legacy ISO codes that Java reports for Hebrew, Indonesian and Yiddish into
     * their current codes.
     */
    private static String mapLegacyLanguage(String src) {
        if (src == null) {
            return null;
        } else if ("iw".equals(src)) {
            return "he";
        } else if ("in".equals(src)) {
            return "id";
        } else if ("ji".equals(src)) {
            return "yi";
        } else {
            return src;
        }
    }

    private static String getPlatformName() {
        return "Android-" + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Shows the network toast and returns false when offline.
     */
    public static boolean checkNetwork(Context context) {
        if (!NetworkUtil.isConnectedToNetwork(context)) {
            ToastUtil.showToast(R.string.public_network_invalid);
            return false;
        }
        return true;
    }
}
